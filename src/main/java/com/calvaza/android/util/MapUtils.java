/*
 * Provides static helpers for the map screens: distance, duration and label formatting in Geo,
 * marker drawable choice and bitmap building in Marker, and route-mode handling plus the
 * destination-reached flow at the outer level. Geo keeps the device location in one static field
 * that setCurrentLocation writes and that the distance, comparator and boundary helpers read.
 * Marker bitmaps are cached in a static map keyed by resource, pixel size and optional pin number.
 * The route mode is a static field that setRouteMode mirrors into AppSettings, loadRouteMode
 * reloads, and initRouteMode turns into costing options on a route request.
 */
package com.calvaza.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.view.WindowManager;

import com.calvaza.android.common.AppCompatActivityLocationBase;
import com.calvaza.android.common.AppCompatActivityMaster;
import com.calvaza.android.data.AppSettings;
import com.calvaza.android.data.SightStampStore;
import com.calvaza.android.entity.City;
import com.calvaza.android.entity.CustomMarker;
import com.calvaza.android.entity.Sight;
import com.calvaza.android.entity.Tour;
import com.calvaza.android.web.response.ArticleSight;
import com.calvaza.iwtmaster.R;

import globus.glmap.GLMapTrackData;
import globus.glmap.MapGeoPoint;
import globus.glroute.CostingOptions;
import globus.glroute.GLRoute;
import globus.glroute.GLRouteRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import texts.DestinationTexts;
import events.DataChangeNotifier;
import events.RouteInfoCallback;

public class MapUtils {
    /**
     * Holds WALK until loadRouteMode or setRouteMode replaces it; getRouteMode and the
     * one-argument initRouteMode read it.
     */
    static private int routeMode = RoutingType.WALK;

    /**
     * Holds the distance, duration and location helpers, which share the location stored in
     * CurrentLocation and a one-entry cache of its MapGeoPoint.
     */
    public static class Geo {
        private static Location CurrentLocation;
        public static final String StrUnknownDistance = "__.__";
        /**
         * These two fields form a one-entry cache for getCurrentGeoCoordinate: the Location last
         * converted and the MapGeoPoint built from it.
         */
        static Location cachedCurrentLocation;
        static MapGeoPoint cachedCurrentGeoCoordinate;

        public static double convertKmToMile(double distanceKm) {
            // Multiplies by miles per kilometre, e.g. 5 km becomes 3.107 mi.
            return distanceKm * 0.62137;
        }

        public static double convertMeToKm(double distanceMe) {
            return distanceMe / 1000.0;
        }

        /**
         * Every distanceKm overload ends here; the library distance is treated as metres and
         * divided by 1000.
         */
        public static double distanceKm(MapGeoPoint a, MapGeoPoint b) {
            return convertMeToKm(a.distanceToGeoPoint(b));
        }

        public static String formatDistanceAwayString(double distanceKm) {
            // Values under 10 get two decimals and larger ones none, so in kilometre mode 3.456
            // reads "3.46 km away" and 12.3 reads "12 km away"; makeDistanceFormatString chooses
            // the unit and any switch to metres or feet.
            return makeDistanceFormatString(distanceKm, distanceKm < 10.0 ? "%.2f" : "%.0f") + " away";
        }

        public static String formatDistanceString(double distanceKm) {
            return makeDistanceFormatString(distanceKm, "%.1f");
        }

        public static String formatDurationString(double durationHrs) {
            // The cast binds before the division, so the value is truncated to whole minutes and
            // then integer-divided by 60; the input is therefore handled as a count of minutes, as
            // getTourParams passes getDurationInMinutes. E.g. 135.7 gives hours 2 and minutes
            // (int)(15.7) = 15.
            int hours = (int) durationHrs / 60;
            int minutes = (int) (durationHrs - hours * 60);

            // Under an hour only minutes are shown, with a floor of 1, so 0.4 gives "1 min" and 45
            // gives "45 min". From an hour up, minutes are zero-padded and "s" is added to every
            // value except an exact hour, so 60 gives "1:00 hr", 65 gives "1:05 hrs" and 135.7
            // gives "2:15 hrs".
            if (hours < 1)
                return String.format(Locale.US, "%s min", minutes < 1 ? "1" : minutes);
            else
                return String.format(Locale.US, "%s:%s hr" + (hours > 1 || (hours == 1 && minutes > 0) ? "s" : ""),
                        hours, minutes < 10 ? "0" + minutes : minutes);
        }

        public static MapGeoPoint getCurrentGeoCoordinate() {
            final Location _currentLocation = getCurrentLocation();
            // The MapGeoPoint is rebuilt only when the stored Location differs by reference from
            // the one last converted, so repeated calls between location updates reuse one point.
            // A current location must already be set, because its latitude is read without a null
            // check.
            if (_currentLocation != cachedCurrentLocation || cachedCurrentGeoCoordinate == null) {
                cachedCurrentGeoCoordinate = new MapGeoPoint(_currentLocation.getLatitude(), _currentLocation.getLongitude());
                cachedCurrentLocation = _currentLocation;
            }
            return cachedCurrentGeoCoordinate;
        }

        public static Location getCurrentLocation() {
            return CurrentLocation;
        }

        public static double getCustomWalkDurationHrs(double distanceMe, int minutes) {
            // Walking time is kilometres divided by 4, plus 0.084 per unit of minutes, rounded to
            // a whole number; results under 1 become 0.5. E.g. 2000 m and 10 gives 0.5 + 0.84 =
            // 1.34, which rounds to 1. With 1000 m and 0 the sum is 0.25, which rounds to 0 and is
            // returned as 0.5.
            double duration_hrs = Math.round(convertMeToKm(distanceMe) / 4.0 + (0.084 * minutes));
            return duration_hrs < 1.0 ? 0.5 : duration_hrs;
        }

        public static Comparator<CustomMarker> getDistanceComparator() {
            // The reference point is fixed when the comparator is built: the current coordinate if
            // a location exists and lies inside the current city, otherwise the city centre. A
            // comparator kept from earlier therefore ignores later location updates.
            final MapGeoPoint mp = ((getCurrentLocation() != null && isInsideCity(Utils.getCurrentCity(), getCurrentLocation())))
                    ? getCurrentGeoCoordinate() : Utils.getCurrentCity().getCenterMapGeoPoint();

            Comparator<CustomMarker> comp = new Comparator<CustomMarker>() {
                @Override
                public int compare(CustomMarker a, CustomMarker b) {
                    double value = 0;
                    try {
                        // Double.compare gives a negative, zero or positive result and the int
                        // cast keeps its sign, so closer markers sort first; any exception leaves
                        // the pair compared as equal.
                        value = Double.compare(distanceKm(mp, a.geoPoint), distanceKm(mp, b.geoPoint));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return (int) value;
                }
            };
            return comp;
        }

        public static double getDistanceToCurrentLocationDoubleKm(MapGeoPoint mp) {
            double value_km = 0.0;
            try {
                // Returns 0.0 both when no location is known and when the computation throws, so
                // callers cannot tell either case from a point at the device's own position.
                if (Geo.getCurrentLocation() != null)
                    value_km = Geo.distanceKm(Geo.getCurrentGeoCoordinate(), mp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value_km;
        }

        public static String getRouteDetailsText(double distanceMe, double durationHrs) {
            // E.g. 1500 m and 25 in kilometre mode gives "Walk Distance: 1.5 km" and "Walk
            // Duration: 25 min" on two lines.
            return String.format(Locale.US, "Walk Distance: %s\nWalk Duration: %s", Geo.formatDistanceString(Geo.convertMeToKm(distanceMe)), Geo.formatDurationString(durationHrs));
        }

        public static String getTourParams(Tour tour) {
            // Discovery tours show only their distance. Other tours list sight count, must-see
            // count, duration and distance, and a tour with no sights yields an empty string.
            if (tour.isDiscovery()) {
                return "distance: " + formatDistanceString(convertMeToKm(tour.getDistanceInMeters()));
            }
            String result = "";
            if (tour.getTourSights().size() > 0) {
                result = tour.getTourSights().size() + " sights";
                int mustSeeCount = 0;
                for (Sight item : tour.getTourSights()) {
                    if (item.isMustSee()) mustSeeCount++;
                }
                if (mustSeeCount > 0) {
                    // The plural "s" is added only above one, e.g. "5 sights (2 must-sees)".
                    result += " (" + mustSeeCount + " must-see" + (mustSeeCount > 1 ? "s" : "") + ")";
                }
                // Duration and distance are appended only when a route distance is known, e.g. 90
                // minutes and 3200 m give "5 sights / 1:30 hrs / 3.2 km".
                if (tour.getDistanceInMeters() > 0) {
                    result += " / " + formatDurationString(tour.getDurationInMinutes()) + " / "
                            + formatDistanceString(convertMeToKm(tour.getDistanceInMeters()));
                }
            }
            return result;
        }

        public static boolean isCurrentLocationInsideCity(Context context, City city, boolean showDialog) {
            boolean result = false;
            // With GPS off, the no-GPS dialog appears only when showDialog is set. With GPS on and
            // showDialog set, an unassigned location shows the location-unknown dialog. With
            // showDialog false, the stored location is checked even if unassigned. An outside
            // location shows the out-of-map dialog only when showDialog is set. True needs GPS on,
            // a stored location, and that location inside the city.
            if (Utils.isGpsEnabled(context)) {
                if (isLocationAssigned() || !showDialog) {
                    if (MapUtils.Geo.getCurrentLocation() != null) {
                        if (MapUtils.Geo.isInsideCity(city, MapUtils.Geo.getCurrentLocation())) {
                            result = true;
                        } else if (showDialog)
                            Utils.Show.showOutOfMapDialog(context);
                    }
                } else {
                    Utils.Show.showLocationUnknownDialog(context);
                }
            } else {
                if (showDialog)
                    Utils.Show.showNoGpsDialog(context);
            }
            return result;
        }

        public static boolean isInsideCity(City city, Location location) {
            // Null input yields false after a debug toast instead of throwing.
            if (location == null || city == null) {
                Utils.Show.showToastDebug("isInsideCity(): (location || city) is null");
                return false;
            }

            float lat1 = city.getLat1();
            float lat2 = city.getLat2();
            float lon1 = city.getLon1();
            float lon2 = city.getLon2();
            float temp;
            // Sorting each pair of corner values makes the check independent of which corner the
            // city stores first.
            if (lat1 > lat2) {
                temp = lat1;
                lat1 = lat2;
                lat2 = temp;
            }
            if (lon1 > lon2) {
                temp = lon1;
                lon1 = lon2;
                lon2 = temp;
            }
            // The comparisons are strict, so points on the border count as outside: with latitudes
            // 10 and 20, latitude 10 is outside and 15 is inside.
            boolean isInsideCity = (lat1 < location.getLatitude() && location.getLatitude() < lat2
                    && lon1 < location.getLongitude() && location.getLongitude() < lon2);
            return isInsideCity;
        }

        public static boolean isLocationAssigned() {
            // A location counts as assigned when either activity base class reports one.
            return (AppCompatActivityLocationBase.isLocationAssigned()
                    || AppCompatActivityMaster.isLocationAssigned());
        }

        public static String makeDistanceFormatString(double distanceKm, String format) {
            // Kilometre mode shows metres below 1 km (0.25 gives "250 m"). Otherwise miles are
            // shown, switching to feet below 0.3 km: 0.2 km gives 0.124 mi × 5280, about "656 ft",
            // while 0.5 km with "%.1f" gives "0.3 mi". Locale.US keeps a dot as the decimal
            // separator on every device.
            if (AppSettings.getInstance().isKmModeOn()) {
                if (distanceKm < 1.0)
                    return String.format(Locale.US, "%.0f", distanceKm * 1000) + " m";
                else
                    return String.format(Locale.US, format, distanceKm) + " km";
            } else {
                if (distanceKm < 0.3)
                    return String.format(Locale.US, "%.0f", (convertKmToMile(distanceKm) * 5280)) + " ft";
                else
                    return String.format(Locale.US, format, convertKmToMile(distanceKm)) + " mi";

            }
        }

        public static Location makeLocation(MapGeoPoint mapGeoPoint) {
            return Geo.makeLocation(mapGeoPoint.lat, mapGeoPoint.lon);
        }

        public static void setCurrentLocation(Location loc) {
            // Null is ignored, so the last location survives a failed fix; getCurrentLocation
            // returns null only before the first successful set.
            if (loc != null)
                CurrentLocation = loc;
        }

        /**
         * Stores the city centre as the current location; getCurrentGeoCoordinate picks it up
         * because a new Location object replaces the old one.
         */
        public static void setCurrentLocationByCity(City city) {
            Location loc = new Location("Z");
            loc.setLatitude(city.getCenterLat());
            loc.setLongitude(city.getCenterLon());
            Geo.setCurrentLocation(loc);
        }

        public static double distanceKm(Location a, MapGeoPoint b) {
            // Wraps the Location in a new MapGeoPoint on each call, without touching the
            // current-coordinate cache.
            return distanceKm(new MapGeoPoint(a.getLatitude(), a.getLongitude()), b);
        }

        public static String getRouteDetailsText(Tour tour) {
            String result = tour.getTourSights().size() + " sights";
            if (tour.getDistanceInMeters() > 0) {
                result += " / " + formatDurationString(tour.getDurationInMinutes()) + " / "
                        + formatDistanceString(convertMeToKm(tour.getDistanceInMeters()));
            }
            return result;
        }

        public static Location makeLocation(double lat, double lon) {
            Location loc = new Location("Z");
            loc.setLatitude(lat);
            loc.setLongitude(lon);
            return loc;
        }

        public static double distanceKm(Location a, Sight b) {
            return distanceKm(a, b.getMapGeoPoint());
        }

        public static double distanceKm(Location a, ArticleSight b) {
            return distanceKm(a, b.getMapGeoPoint());
        }

        public static double distanceKm(Sight a, Sight b) {
            return distanceKm(a.getMapGeoPoint(), b.getMapGeoPoint());
        }

        public static double distanceKm(ArticleSight a, ArticleSight b) {
            return distanceKm(a.getMapGeoPoint(), b.getMapGeoPoint());
        }
    }

    public interface FindMeType
    {
        int DISABLED = 0;
        int ENABLED = 1;
        int CENTERED = 2;
    }

    /**
     * Values stored in routeMode. initRouteMode maps CAR and BICYCLE to their own costing options
     * and every other value, UNKNOWN included, to pedestrian.
     */
    public interface RoutingType {
        int UNKNOWN = 0;
        int WALK = 1;
        int CAR = 2;
        int BICYCLE = 3;
    }

    /**
     * Holds the marker drawable choice and bitmap building. Bitmaps are shared through
     * bitmapCache, whose keys use "_" for plain markers from getMarker and "@" for numbered ones,
     * so the two kinds never collide.
     */
    public static class Marker {
        public static HashMap<String, Bitmap> bitmapCache = new HashMap<>();
        /**
         * The fill paint is created on the first numbered marker and then reused; because it is
         * shared, its text size is set again on every call.
         */
        public static Paint paintFl;
        public static Paint paintSt;

        public static Bitmap createBitmapForAnnot(Activity act, Bitmap bitmap,
                                                  String strNumber, int textSize, int markerSizePx, float screenDensity) {
            Canvas canvas;
            float offsetX = 13.0f;
            float offsetY = 9.0f;

            // Numbers of two or more characters start further left of centre (30 instead of 13
            // density-scaled units), and the baseline sits 8 units below centre.
            if (strNumber.length() > 1) {
                offsetX = 30.0f;
            }
            // E.g. a 100-pixel bitmap at density 2 with "7" draws at x = 50 − 26 = 24 and y = 50 +
            // 16 = 66.
            float x = (bitmap.getWidth() / 2.0f) - (offsetX * screenDensity);
            float y = (bitmap.getHeight() / 2.0f) + (offsetY - 1.0f) * screenDensity;
            // Draws on the bitmap it receives, so that bitmap must be mutable, which
            // decodeResource provides. Text goes on at source size, and only then is the result
            // scaled to a markerSizePx square.
            canvas = new Canvas(bitmap);

            if (paintFl == null) {
                paintFl = new Paint();
                paintFl.setStyle(Paint.Style.FILL_AND_STROKE);//for Fill and Stroke
                paintFl.setColor(Color.WHITE);//some color for base of paint
                paintFl.setTypeface(Typeface.DEFAULT_BOLD);
            }
            paintFl.setTextSize(textSize * screenDensity);
            canvas.drawText(strNumber, x, y, paintFl);

            // A filter flag of false skips bilinear filtering when resizing.
            Bitmap bmScaled = Bitmap.createScaledBitmap(bitmap, markerSizePx, markerSizePx, false);
            return bmScaled;
        }

        public static Bitmap createBitmapForAnnotBig(Activity act, int resId, String strNumber) {
            String hCode = getHCode(resId, getBigMrkSize(), strNumber);
            // The key includes the pin number, so each number gets its own cached bitmap; big
            // markers use text size 53 and small ones 51.
            if (bitmapCache.containsKey(hCode)) {
                return bitmapCache.get(hCode);
            }
            Bitmap result = createBitmapForAnnot(act, decodeResource(act, resId), strNumber, 53, getBigMrkSize(), Utils.ScreenDensity);
            bitmapCache.put(hCode, result);
            return result;
        }

        public static Bitmap createBitmapForAnnotSmall(Activity act, int resId, String strNumber) {
            String hCode = getHCode(resId, getSmallMrkSize(), strNumber);
            if (bitmapCache.containsKey(hCode)) {
                return bitmapCache.get(hCode);
            }
            Bitmap result = createBitmapForAnnot(act, decodeResource(act, resId), strNumber, 51, getSmallMrkSize(), Utils.ScreenDensity);
            bitmapCache.put(hCode, result);
            return result;
        }

        public static Bitmap decodeResource(Activity act, int markerResId) {
            // Copying with the mutable flag gives an ARGB_8888 bitmap that a Canvas can draw on,
            // separate from the decoder's result.
            return BitmapFactory.decodeResource(act.getResources(), markerResId).copy(Bitmap.Config.ARGB_8888, true);
        }

        public static Bitmap getBigMarker(Activity act, int markerResId) {
            return getMarker(act, getBigMrkSize(), markerResId);
        }

        public static int getBigMrkSize() {
            // E.g. at density 2, 90.566 rounds to 91 px; the small size at the same density is 68.
            int bigMrkSize = Math.round(Utils.ScreenDensity * 45.283f);
            return bigMrkSize;
        }

        public static String getHCode(int markerResId, int bigMrkSize) {
            return markerResId + "_" + bigMrkSize;
        }

        public static Bitmap getMarker(Activity act, int markerSizePx, int markerResId) {
            // Plain markers are decoded and scaled once for each resource and size, then served
            // from the cache.
            String hCode = getHCode(markerResId, markerSizePx);
            if (bitmapCache.containsKey(hCode)) {
                return bitmapCache.get(hCode);
            }

            Bitmap result = decodeResource(act, markerResId);
            result = Bitmap.createScaledBitmap(result, markerSizePx, markerSizePx, false);

            bitmapCache.put(hCode, result);
            return result;
        }

        public static int getMarkerResId(CustomMarker customMarker) {
            int result = 0;

            // Precedence: numbered pins take the plain colour from getMarkerResIdSimple. Otherwise
            // nearby sights use the nearby set and selected markers use checked icons. The rest
            // are tried as dummy, custom, stamped, must-see, then green. In every set, custom
            // (blue) comes before must-see (red).
            boolean isNumberAllowed = isMarkerNumberAllowed(customMarker);
            if (isNumberAllowed) {
                result = getMarkerResIdSimple(customMarker);
            } else if (customMarker.mIsNearBySight) {
                if (customMarker.mIsCustomSight) {
                    result = customMarker.mIsStamped ? R.drawable.marker_blue_nearby_stamped : R.drawable.marker_blue_nearby;
                } else if (customMarker.mIsMustSee) {
                    result = customMarker.mIsStamped ? R.drawable.marker_red_nearby_stamped : R.drawable.marker_red_nearby;
                } else {
                    result = customMarker.mIsStamped ? R.drawable.marker_green_nearby_stamped : R.drawable.marker_green_nearby;
                }
            } else {//regular markers
                if (customMarker.mIsSelected) {
                    if (customMarker.mIsCustomSight)
                        result = R.drawable.marker_blue_checked;
                    else if (customMarker.mIsMustSee)
                        result = R.drawable.marker_red_checked;
                    else
                        result = R.drawable.marker_green_checked;
                } else {
                    if (customMarker.isDummyAnnot()) {
                        result = R.drawable.marker_dummy;
                    } else if (customMarker.mIsCustomSight) {
                        result = customMarker.mIsStamped ? R.drawable.marker_blue_stamped : R.drawable.marker_blue;
                    } else if (customMarker.mIsStamped) {
                        if (customMarker.mIsMustSee)
                            result = R.drawable.marker_red_stamped;
                        else
                            result = R.drawable.marker_green_stamped;
                    } else if (customMarker.mIsMustSee)
                        result = R.drawable.marker_red;
                    else
                        result = R.drawable.marker_green;
                }
            }
            return result;
        }

        public static int getMarkerResIdSelected(CustomMarker customMarker) {
            int result = 0;
            // Selection is read from the attached sight object, not from the marker's mIsSelected,
            // and no stamped or nearby variant is ever returned.
            if (customMarker.isDummyAnnot()) {
                result = R.drawable.marker_dummy;
            } else {
                if (customMarker.getSightObj().isSelected()) {
                    if (customMarker.mIsCustomSight)
                        result = R.drawable.marker_blue_checked;
                    else if (customMarker.mIsMustSee)
                        result = R.drawable.marker_red_checked;
                    else
                        result = R.drawable.marker_green_checked;
                } else {
                    if (customMarker.mIsCustomSight)
                        result = R.drawable.marker_blue;
                    else if (customMarker.mIsMustSee)
                        result = R.drawable.marker_red;
                    else
                        result = R.drawable.marker_green;
                }
            }
            return result;
        }

        public static int getMarkerResIdSimple(CustomMarker customMarker) {
            int result = 0;
            // tourType is -1 for a non-tour marker, 0 for a tour marker without a tour object, 1
            // for a regular tour and 2 for a custom tour. Custom tours become blue and regular
            // ones red, while 0 and -1 fall through to the must-see check.
            int tourType = -1;
            if (customMarker.matchType("TOUR_TYPE")) {
                if (customMarker.getTourObj() != null) {
                    if (customMarker.getTourObj().isCustomTour())
                        tourType = 2;
                    else
                        tourType = 1;
                } else
                    tourType = 0;
            }
            if (customMarker.isDummyAnnot()) {
                result = R.drawable.marker_dummy;
            } else if (customMarker.mIsCustomSight || tourType == 2) {
                result = R.drawable.marker_blue;
            } else if (customMarker.mIsMustSee || tourType > 0) {
                result = R.drawable.marker_red;
            } else
                result = R.drawable.marker_green;
            return result;
        }

        public static Bitmap getSmallMarker(Activity act, int markerResId) {
            return getMarker(act, getSmallMrkSize(), markerResId);
        }

        public static int getSmallMrkSize() {
            int smallMrkSize = Math.round(Utils.ScreenDensity * 33.962f);
            return smallMrkSize;
        }

        public static boolean isMarkerNumberAllowed(CustomMarker customMarker) {
            // A number is allowed when it is positive and the marker is either unstamped or
            // flagged to keep its number once stamped; e.g. numberOnPin 3, stamped, with
            // numberIfStamped false shows no number.
            return (customMarker.numberOnPin > 0 && (!customMarker.mIsStamped || (customMarker.mIsStamped && customMarker.numberIfStamped)));
        }

        public static String getHCode(int markerResId, int markerSizePx, String strNumber) {
            return markerResId + "@" + markerSizePx + "@" + strNumber;
        }
    }

    static public ArrayList<MapGeoPoint> getRouteGeoPoints(GLRoute glRoute) {
        ArrayList<MapGeoPoint> result = new ArrayList<>();
        if (glRoute != null) {
            GLMapTrackData trackData = glRoute.getTrackData(0);
            final double len = glRoute.getLength();
            // Track 0 is sampled from offset 0 while the offset does not exceed the length. A
            // length of 10 gives offsets 0, 3, 6 and 9, so the end point is included only when the
            // length is a multiple of 3; a null route gives an empty list.
            for (double offset = 0.0; offset <= len; offset += 3.0) { // Sample the route every 3 length units.
                MapGeoPoint geoPoint = new MapGeoPoint(trackData.pointAtLineDistance(offset));
                result.add(geoPoint);
            }
        }
        return result;
    }

    public static int getRouteMode() {
        return routeMode;
    }

    static public void initRouteMode(GLRouteRequest glRouteRequest) {
        initRouteMode(glRouteRequest, routeMode);
    }

    public static void keepScreenOn(final Context context, final boolean flag_screen_on)
    {
        try {
            // The context must be an Activity; a failed cast is caught and printed, leaving the
            // flag unchanged. The window flag is changed inside runOnUiThread, since window
            // changes belong on the UI thread.
            final Activity act = (Activity) context;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (flag_screen_on)
                        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else
                        act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static int loadRouteMode() {
        final AppSettings appSettings = AppSettings.getInstance();
        // Reloads the stored mode into the static field so that getRouteMode and initRouteMode use
        // the saved value.
        routeMode = appSettings.getRouteMode();
        return routeMode;
    }

    public static void processMarkerReached(final Context context, final CustomMarker customMarker, final MapHelper mapHelper) {
        // Passes no callback, so no stamping is tried. This overload only shows the plain reached
        // message and plays the voice prompt; it never updates markers or sends notifications.
        processMarkerReached(context, customMarker, mapHelper, null);
    }

    public static void refreshMarkerReached(Context context, Sight sightObj, MapHelper mapHelper) {
        Utils.printMsg("refreshMarkerReached()");
        // Only a marker still unstamped is upgraded, and only when its sight is stamped; its small
        // annotation is then rebuilt so the new flag takes effect.
        if (mapHelper != null && sightObj.isStamped()) {
            CustomMarker destMarker = mapHelper.findMarker(sightObj.getSightId());
            if (destMarker != null && !destMarker.mIsStamped) {
                destMarker.mIsStamped = true;
                destMarker.initAnnotSmall((Activity) context);
            }
        }
    }

    public static void setRouteMode(int routeType) {
        final AppSettings appSettings = AppSettings.getInstance();
        // Settings are written along with the static field, so loadRouteMode later returns the
        // same mode.
        appSettings.setRouteMode(routeType);
        MapUtils.routeMode = routeType;
    }

    public static void initRouteMode(GLRouteRequest glRouteRequest, int localRouteMode) {
        // CAR keeps the default Auto options. BICYCLE and the pedestrian fallback both set
        // useFerry to 0.2, and any mode other than CAR or BICYCLE routes as pedestrian.
        if (localRouteMode == RoutingType.CAR) {
            CostingOptions.Auto routeAuto = new CostingOptions.Auto();
            glRouteRequest.setAutoWithOptions(routeAuto);
        } else if (localRouteMode == RoutingType.BICYCLE) {
            CostingOptions.Bicycle routeBicycle = new CostingOptions.Bicycle();
            routeBicycle.useFerry = 0.2f;
            glRouteRequest.setBicycleWithOptions(routeBicycle);
        } else {
            CostingOptions.Pedestrian routePedestrian = new CostingOptions.Pedestrian();
            routePedestrian.useFerry = 0.2f;
            glRouteRequest.setPedestrianWithOptions(routePedestrian);
        }
    }

    public static void processMarkerReached(final Context context, final CustomMarker customMarker, final MapHelper mapHelper,
                                            final RouteInfoCallback callback) {
        if (customMarker != null) {
            boolean isStamped = false;
            // Stamping is tried only with a callback and only for a real marker not yet stamped.
            // Sight and custom markers are stamped by marker ID, article markers by name, and
            // other types are never stamped.
            if (callback != null && !customMarker.isDummyAnnot() && !customMarker.mIsStamped) {
                if (customMarker.matchType("SIGHT_TYPE") || customMarker.matchType("CUSTOM_TYPE"))
                    isStamped = SightStampStore.getInstance().markSightAsStamped(customMarker.getMarkerId(), 1);
                else if(customMarker.matchType("ARTICLE_TYPE"))
                    isStamped = SightStampStore.getInstance().markArticleSightAsStamped(customMarker.mName, 1);
            }
            Utils.printMsg("processMarkerReached()@rez="+isStamped);

            // A freshly stamped sight marker shows the destination text; every other case shows
            // the stamped or the plain reached string.
            if(isStamped && customMarker.matchType("SIGHT_TYPE"))
                Utils.Show.showBasicOkDialog(context, DestinationTexts.getDestinationReachedTxt(context));
            else
                Utils.Show.showBasicOkDialog(context, context.getString(isStamped ? R.string.destination_reached_stamped_popup
                    : R.string.destination_reached_popup));

            // Route info is expanded only when the marker has a non-empty description.
            if(callback != null && !customMarker.mDescription.isEmpty())
                callback.expandRouteInfoPopup();

            if (mapHelper != null) {
                final AppSettings appSettings = AppSettings.getInstance(context);
                if (appSettings.isNavigationVoiceEnabled())
                    mapHelper.playText(context.getString(R.string.destination_reached_audio_msg));

                if(isStamped)
                {
                    // The marker is looked up on the map by ID, so the map's own instance gets the
                    // stamped flag and a rebuilt big annotation. Change notifications 4 and then 2
                    // follow for that ID.
                    final CustomMarker destMarker = mapHelper.findMarker(customMarker.getMarkerId());
                    if (destMarker != null) {
                        destMarker.mIsStamped = true;
                        destMarker.initAnnotBig((Activity) context);

                        Utils.printMsg("processMarkerReached()@numberIfStamped=" + destMarker.numberIfStamped);
                        Utils.printMsg("processMarkerReached()@numberOnPin=" + destMarker.numberOnPin);

                        DataChangeNotifier.getInstance().execDataChange(customMarker.getMarkerId(), 4);
                        DataChangeNotifier.getInstance().execDataChange(customMarker.getMarkerId(), 2);
                    }
                }
            }
        }
    }
}
