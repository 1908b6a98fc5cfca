package exif;

import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * The EXIF data of one image file. Changes are written to the file only by saveAttributes.
 */
public class ExifHelper {
    /** One second of arc, in the 1/10000 units that the seconds rational uses. */
    private static final long SECOND = 10000L;

    private final ExifInterface exif;

    public ExifHelper(String path) throws IOException {
        exif = new ExifInterface(path);
    }

    public ExifHelper(File file) throws IOException {
        this(file.getAbsolutePath());
    }

    /**
     * The tag's integer value, or defaultValue when the tag is absent or not a number.
     */
    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }

    /**
     * Sets the GPS position in decimal degrees: south and west are negative.
     */
    public void setLatLong(double lat, double lon) {
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toDms(lat));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat >= 0 ? "N" : "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toDms(lon));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lon >= 0 ? "E" : "W");
    }

    /**
     * Writes the changed tags into the file.
     */
    public void saveAttributes() throws IOException {
        exif.saveAttributes();
    }

    /**
     * Degrees, minutes and seconds as EXIF rationals, e.g. 48.8584 gives "48/1,51/1,302400/10000".
     */
    private static String toDms(double degrees) {
        long total = Math.round(Math.abs(degrees) * 3600 * SECOND);
        long deg = total / (3600 * SECOND);
        long min = total % (3600 * SECOND) / (60 * SECOND);
        long sec = total % (60 * SECOND);
        return deg + "/1," + min + "/1," + sec + "/" + SECOND;
    }
}
