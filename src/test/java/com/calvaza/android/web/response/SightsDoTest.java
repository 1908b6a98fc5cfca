/*
 * Tests SightsDo, which keeps its coordinates as strings and parses them to floats on demand. The
 * parsed coordinates, name and selected flag must survive Java serialization, and a missing or
 * non-numeric coordinate must throw rather than default.
 */
package com.calvaza.android.web.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class SightsDoTest {

    @Test
    public void coordinatesParsedAndSurviveSerialization() throws Exception {
        SightsDo sight = new SightsDo();
        sight.id = "3";
        sight.lat = "41.8902";
        sight.lon = "-12.4922";
        sight.name = "Colosseum";
        sight.setSelected(true);

        // A byte-array round trip through ObjectOutputStream and ObjectInputStream gives a
        // deserialized copy to check.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(sight);
        }
        SightsDo copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (SightsDo) in.readObject();
        }

        // The string "41.8902" must parse to exactly the float literal, so the delta is zero.
        assertEquals(41.8902f, copy.getLocationLat(), 0f);
        assertEquals(-12.4922f, copy.getLocationLon(), 0f);
        assertEquals("Colosseum", copy.getName());
        assertTrue(copy.getSelected());
    }

    @Test
    public void badCoordinatesThrow() {
        SightsDo sight = new SightsDo();
        // A lat that was never set is null, and parsing null throws NullPointerException.
        assertThrows(NullPointerException.class, sight::getLocationLat);
        sight.lon = "east";
        assertThrows(NumberFormatException.class, sight::getLocationLon);
    }
}
