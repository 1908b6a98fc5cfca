/*
 * Drives a GLMap renderer for the app's map screen: it shows the user's position with an accuracy
 * circle, handles gestures within zoom limits, keeps the list of marker layers, floats a label
 * view over a point, builds and draws offline routes, runs turn-by-turn navigation and manages
 * downloadable bbox data sets. Instance state (position images, follow and display flags, markers,
 * navigation core) is built lazily and changed through the renderer's animate callbacks, under a
 * lock shared by the location and azimuth handlers. Static state is shared by every helper:
 * initGlobusEngine must succeed before the MapData methods do any work, the routing config text is
 * read once and cached, and one text-to-speech engine serves all speech. Navigation goes from
 * navigationRouteInit through an asynchronous route request to navigationModeInit, after which
 * each location fix is fed to navigationModeProcess until arrival or reset.
 */
package com.calvaza.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.ViewGroup;

import com.calvaza.android.data.AppSettings;
import com.calvaza.android.entity.CustomMarker;
import com.calvaza.iwtmaster.R;

import globus.glmap.GLMapAnimation;
import globus.glmap.GLMapBBox;
import globus.glmap.GLMapError;
import globus.glmap.GLMapGesturesDetector;
import globus.glmap.GLMapImage;
import globus.glmap.GLMapInfo;
import globus.glmap.GLMapLocaleSettings;
import globus.glmap.GLMapManager;
import globus.glmap.GLMapMarkerLayer;
import globus.glmap.GLMapMarkerStyleCollection;
import globus.glmap.GLMapMarkerStyleCollectionDataCallback;
import globus.glmap.GLMapScaleRuler;
import globus.glmap.GLMapStyleParser;
import globus.glmap.GLMapTrack;
import globus.glmap.GLMapTrackData;
import globus.glmap.GLMapVectorCascadeStyle;
import globus.glmap.GLMapVectorLayer;
import globus.glmap.GLMapVectorObject;
import globus.glmap.GLMapVectorObjectList;
import globus.glmap.GLMapVectorStyle;
import globus.glmap.GLMapView;
import globus.glmap.GLMapViewRenderer;
import globus.glmap.MapGeoPoint;
import globus.glmap.MapPoint;
import globus.glmap.SVGRender;
import globus.glroute.GLRoute;
import globus.glroute.GLRouteManeuver;
import globus.glroute.GLRoutePoint;
import globus.glroute.GLRouteRequest;
import globus.glroute.GLRouteTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import helper.FileNameHelper;
import audio.AudioServiceManager;

import org.apache.commons.io.IOUtils;

public class MapHelper {
    
    /**
     * Static, so it is shared by every helper; it becomes true only when GLMapManager.Initialize
     * succeeds in initGlobusEngine. While it is false, the MapData download, delete, preload and
     * map-check methods return early or report -1.
     */
    protected static boolean initEngineOk = false;
    
    /**
     * Cache of the routing configuration text from R.raw.valhalla; null means not yet read.
     * getValhallaConfig sets it to a non-null value before reading, so a failed read is not
     * retried on later calls.
     */
    protected static String valhallaConfig = null;
    
    /**
     * One engine for the whole process, created lazily by playText and shut down and cleared by
     * releaseTextToSpeech when initialization fails.
     */
    private static TextToSpeech textToSpeech;

    /**
     * getActivity casts this context to Activity, so LabelView inflation requires an Activity
     * here.
     */
    protected Context ctx;
    protected GLMapViewRenderer mapViewRenderer;
    /**
     * Created once by getGLMapGesturesDetectorInstance and then reused.
     */
    protected DefaultGLMapGesturesDetector gesturesDetector;
    /**
     * Every layer passed to addMarker, in insertion order; tap hit-testing and findMarker scan
     * this list, and getMarkers hands out the same list object.
     */
    protected ArrayList<GLMapMarkerLayer> markerLayers = new ArrayList<>();
    
    /**
     * Stores the context and renderer only; position images, the accuracy circle, the gesture
     * detector and the navigation core are all created lazily on first use.
     */
    public MapHelper(Context ctx, GLMapViewRenderer renderer) {
        this.ctx = ctx;
        mapViewRenderer = renderer;
    }       
    
    /**
     * Created on the first getNavigationCore call; one per helper.
     */
    NavigationCore navCore;
    
    /**
     * Circle polygon of radius 2048 internal units around the origin; setScale resizes it so its
     * radius matches the fix accuracy.
     */
    private GLMapVectorLayer userPosAccuracyObj;
    /**
     * Shown instead of userPosImage when isArrowAvailable is true; the two are never shown
     * together by the code here.
     */
    private GLMapImage userPosArrowImage;
    private GLMapImage userPosImage;
    /**
     * Last Location object handed to onLocationChanged, compared by reference to drop a repeated
     * delivery of the same object.
     */
    private Location exLocation;
    
    /**
     * When true, the map rotates with the compass and flies to every new position; navigation
     * turns it on and reset turns it off.
     */
    private boolean isFollowLocationEnabled = false;
    /**
     * Gate for onLocationChanged and onAzimuthChanged; both return immediately while it is false.
     */
    private boolean isDisplayLocationEnabled = false;
    
    /**
     * Runs inside a renderer animation, so the images, the circle and the optional camera move are
     * animated together over 0.5 s. accuracy is already in internal units; dividing by 2048 undoes
     * the circle's built-in radius, e.g. 512 units gives scale 0.25.
     */
    private void applyLocationChange(MapPoint mpt, float accuracy, GLMapAnimation animation) {
        animation.setTransition(1);
        animation.setDuration(0.5);
        userPosArrowImage.setPosition(mpt);
        userPosImage.setPosition(mpt);
        userPosAccuracyObj.setPosition(mpt);              
        userPosAccuracyObj.setScale(accuracy / 2048.0f);
        
        if (isFollowLocationEnabled) {
            animation.flyToPoint(mpt);
        }                              
    }	
        
    /**
     * While following, the map itself is turned to the compass azimuth, so the arrow's own angle
     * is reset to 0; otherwise the map returns north-up and the arrow is turned by the negative
     * azimuth instead.
     */
    private void applyFollowLocation(GLMapAnimation animation) {
        animation.setTransition(1);
        animation.setDuration(0.8);
    
        if (isFollowLocationEnabled) {
            mapViewRenderer.setMapAngle(Compass.getAzimuth());            
        }
        else {
            mapViewRenderer.setMapAngle(0);                         
        }
                  
        if (userPosArrowImage != null) {
            userPosArrowImage.setAngle(isFollowLocationEnabled? 0 : Compass.getAzimuth() * (-1.0f));
        }           
    }
    
    /**
     * Only called while following location, so the whole map is rotated to the azimuth instead of
     * the arrow.
     */
    private void applyAzimuthChange(GLMapAnimation animation) {
        animation.setTransition(1);
        animation.setDuration(0.3);
               
        mapViewRenderer.setMapAngle(Compass.getAzimuth());                                              
    }
    
    /**
     * A null zoom keeps the current zoom; the runnable, if given, runs when the 0.8 s flight
     * finishes.
     */
    private void applyFlyTo(Runnable runnable, Double zoom, MapGeoPoint geoPoint, GLMapAnimation animation) {
        if (runnable != null) {
            animation.setOnFinish(runnable);
        }                   
        
        animation.setTransition(1);        
        animation.setDuration(0.8);
        
        if (zoom != null) {
            mapViewRenderer.setMapZoom(zoom);
        }
        
        animation.flyToGeoPoint(geoPoint);
    }
    
    /**
     * Receives the built route together with the exact point list used for the request, including
     * any repeated start point added for a circular route.
     */
    public interface ListenerRouteCreated {
        void onComplete(GLRoute route, ArrayList<MapGeoPoint> routePoints);        
    }
    
    /**
     * For a circular route the first point is appended to the caller's own list, e.g. [A, B, C]
     * becomes [A, B, C, A]; lists of zero or one point are left unchanged.
     */
    public static void createRoute(final Context ctx, ArrayList<MapGeoPoint> points, final ListenerRouteCreated listener, boolean circular) {
        if (circular && points.size() > 1) {
            points.add(points.get(0));            
        }
        
        createRoute(ctx, points, listener);        
    }
    
    /**
     * Each point is added with a NaN heading, and the request runs offline with the cached routing
     * config. The listener is called only on success; on error it is never called, and the user
     * sees a toast while an analytics event is logged. Unit system 0 is the value
     * navigationRouteCreate uses when km mode is on.
     */
    public static void createRoute(final Context ctx, final ArrayList<MapGeoPoint> points, final ListenerRouteCreated listener) {
        Utils.printMsg("createRoute() / geoPoints.size()=" + points.size());
        
        GLRouteRequest request = new GLRouteRequest();
        request.setLocale(String.valueOf(Locale.ENGLISH));
                                
        for (MapGeoPoint pt : points) {
            request.addPoint(new GLRoutePoint(pt, Double.NaN, 0));
        }
        
        MapUtils.initRouteMode(request, 1);
        
        request.setUnitSystem(0);   
        
        request.startOffline(getValhallaConfig(ctx), new GLRouteRequest.ResultsCallback() {            
            @Override
            public void onResult(GLRoute route) {
                listener.onComplete(route, points);                    
            }
            @Override
            public void onError(GLMapError error) {
                Utils.Show.showToastDebug(error.message == null ? error.toString() : error.message);
                
                Utils.logEvent(ctx, "app", "map_route_error");
                
                Utils.Show.showToast(ctx, ctx.getString(R.string.route_failed));                            
            }
        });
    }
    
    /**
     * Convenience form that builds a two-point list, start then end, and requests a one-way route.
     */
    public static void createRoute(Context ctx, MapGeoPoint startGeoPoint, MapGeoPoint endGeoPoint, ListenerRouteCreated listener) {
        Utils.printMsg("createRoute() / endGeoPoint=" + endGeoPoint.toString());
        
        ArrayList<MapGeoPoint> points = new ArrayList<>();
        points.add(startGeoPoint);
        points.add(endGeoPoint);
        
        createRoute(ctx, points, listener);
    }
    
    /**
     * The route's track data is built with the given colour and wrapped in a new track at
     * drawOrder; the track is returned without being added to any renderer, so the caller must add
     * it.
     */
    public static GLMapTrack drawRoute(GLRoute route, GLMapVectorStyle style, int color, int drawOrder) {
        Utils.printMsg("drawRoute() / route.getLength()=" + route.getLength());
        
        GLMapTrackData trackData = route.getTrackData(color);
        GLMapTrack track = new GLMapTrack(drawOrder);
        track.setData(trackData, style, null);
        
        return track;
    }
    
    /**
     * Defaults: a 7pt SlateBlue style on layer 10, the getTrackColor colour and draw order 10.
     */
    public static GLMapTrack drawRoute(GLRoute route) {
        return drawRoute(route, GLMapVectorStyle.createStyle("{layer:10; width:7pt; color:SlateBlue;}"), getTrackColor(), 10);
    }
    
    /**
     * All points form one polyline in list order; the returned layer is not added to the renderer.
     */
    public static GLMapVectorLayer drawTrack(ArrayList<MapGeoPoint> geoPoints, GLMapVectorCascadeStyle style, int drawOrder) {
        Utils.printMsg("drawTrack() / geoPoints.size()=" + geoPoints.size());
        
        GLMapVectorObject line = GLMapVectorObject.createMultilineGeo(new MapGeoPoint[][] { geoPoints.toArray(new MapGeoPoint[0]) });
        GLMapVectorLayer layer = new GLMapVectorLayer(drawOrder);
        layer.setVectorObject(line, style, null);
        
        return layer;
    }
    
    public static GLMapVectorLayer drawTrack(ArrayList<MapGeoPoint> geoPoints) {
        return drawTrack(geoPoints, GLMapVectorCascadeStyle.createStyle("line{layer:10; width:7pt; color:SlateBlue;}"), 10);
    }
    
    //START TTS HELPER
    
    private static TextToSpeech getTextToSpeech() {
        return textToSpeech;        
    }
    
    /**
     * Clearing the field after shutdown makes the next playText build a fresh engine.
     */
    private static void releaseTextToSpeech() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = null;
    }
    
    /**
     * Carries the text requested when no engine existed yet, so it can be spoken once
     * initialization reports back.
     */
    public class TextToSpeechInitListener implements TextToSpeech.OnInitListener {
        
        String text;
        
        public TextToSpeechInitListener(String text) {
            this.text = text;
        }
        
        @Override
        public void onInit(int status) {
            // On success the engine is set to English at rate 0.8 and the pending text is spoken
            // through playText, which now finds the engine and speaks. If the language is missing,
            // the text is dropped but the engine is kept.
            if (status == TextToSpeech.SUCCESS) {
                int result = getTextToSpeech().setLanguage(Locale.ENGLISH);
                
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Utils.Show.showToastDebug("TTS Language is not supported.");                
                }
                else {
                    Utils.Show.showToastDebug("TTS Initialization OK, getDefaultEngine=" + getTextToSpeech().getDefaultEngine());
                    getTextToSpeech().setSpeechRate(0.8f);                    
                    playText(text);                        
                }                
            }
            else {
                // A failed engine is released so the next playText call tries to create one again.
                releaseTextToSpeech();
                
                Utils.Show.showToastDebug("TTS Initialization Failed.");                            
            }
        }        
    }
    
    /**
     * Pauses the app's own audio while an utterance plays and resumes it afterwards.
     */
    public class UtteranceListener extends UtteranceProgressListener {
 
        boolean rez = false;
         
        @Override
        public void onStart(String s) {
            Utils.Show.showToastDebug("UtteranceListener.onStart()@s=" + s);
            
            if (AudioServiceManager.getInstance() != null) {
                // rez remembers whether app audio was paused for speech, by this utterance or by
                // one it interrupted. onDone resumes playback only in that case.
                rez = AudioServiceManager.getInstance().pauseAudioService() || rez; // true if app audio was playing and got paused
            }   
            else {
                rez = false;
            }
        }
 
        @Override
        public void onDone(String s) {
            Utils.Show.showToastDebug("UtteranceListener.onDone()@rez=" + rez + "@s=" + s);
            
            if (rez && AudioServiceManager.getInstance() != null) {
                AudioServiceManager.getInstance().playAudioService();
            }
            // app audio has been resumed, or was not paused for speech
            rez = false;
        }
 
        @Override
        public void onError(String s) {
            // rez is left unchanged here; playback is resumed only by a later onDone.
            Utils.Show.showToastDebug("UtteranceListener.onError()@s=" + s);
        }                  
    }
    
    /**
     * The first call only creates the engine, and the text is spoken from onInit once it is ready.
     * Later calls speak at once with QUEUE_FLUSH, which drops anything still queued, and skip an
     * empty string. The utterance id "audio" is what the progress listener receives as s.
     * Exceptions are printed and swallowed.
     */
    public void playText(String s) {
        
        try {
            if (getTextToSpeech() == null) {
                // the text is spoken once the engine has been initialized
                textToSpeech = new TextToSpeech(getContext(), new TextToSpeechInitListener(s), "com.google.android.tts");
                getTextToSpeech().setOnUtteranceProgressListener(new UtteranceListener());
            }
            else {
                if (!s.isEmpty()) {
                    getTextToSpeech().speak(s, TextToSpeech.QUEUE_FLUSH, null,  "audio");
                }
            }    
        }
        catch (Exception ex) {
            ex.printStackTrace();
            
        }
    }
    
    //END TTS HELPER
    
    public void onAzimuthChanged(float azimuth) {
        // Locking on this serializes the work with onLocationChanged, which creates the images
        // this method toggles.
        if (mapViewRenderer == null || !isDisplayLocationEnabled) {
            return;
        }
        	
        synchronized (this) {
            final boolean hasArrow = userPosArrowImage != null && userPosImage != null;
            boolean showArrow = false;
            
            // hasArrow is false until onLocationChanged has created both images, so early azimuth
            // updates only rotate the map.
            if (hasArrow) {
                if (!isArrowAvailable()) {                              
                    userPosArrowImage.setHidden(true);                
                    userPosImage.setHidden(false);         
                }
                else {
                    userPosArrowImage.setHidden(false);                    
                    userPosImage.setHidden(true);
                    showArrow = true;
                }
            }
            
            // While following, the map rotates and the arrow keeps angle 0; otherwise only a
            // visible arrow is turned, by the negative azimuth.
            if (isFollowLocationEnabled) {
                mapViewRenderer.animate(animation -> applyAzimuthChange(animation));
            }       
            else if (showArrow) {            
                userPosArrowImage.setAngle(Compass.getAzimuth() * (-1.0f));
            }                                    
        }
    }
    
    public void onLocationChanged(Location loc) {
        if (loc == null || mapViewRenderer == null || !isDisplayLocationEnabled) {
            return;
        }
        // Only a repeat of the same Location object is filtered, and only once the images exist; a
        // new object with identical coordinates still goes through.
        if (exLocation != null && exLocation == loc && userPosImage != null) {
            Utils.printMsg("onLocationChanged(), filtered by exLocation");
            return;  
        }
                
        exLocation = loc;
        
        synchronized (this) {            
            MapPoint mpt = MapPoint.CreateFromGeoCoordinates(loc.getLatitude(), loc.getLongitude());
            
            // create the position images on first use            
            if (userPosImage == null) {
                // The SVG asset is rendered at the renderer's screen scale.
                Bitmap bitmap = getBitmapFromAssets(mapViewRenderer, "DefaultStylePlus.bundle/user_position_circle.svg");
                    
                if (bitmap != null) {
                    // Draw orders just below Integer.MAX_VALUE keep both images above other map
                    // content, with the arrow (MAX_VALUE - 1) above the circle (MAX_VALUE - 2).
                    userPosImage = new GLMapImage(Integer.MAX_VALUE - 2);
                    userPosImage.setHidden(true);
                    
                    // Offsetting by half the bitmap size centres the image on the position, e.g. a
                    // 48x48 bitmap gets offset (24, 24).
                    userPosImage.setOffset(bitmap.getWidth() / 2, (int) (bitmap.getHeight() / 2));
                   
                    userPosImage.setPosition(mpt);
                    userPosImage.setBitmap(bitmap);
    
                    mapViewRenderer.add(userPosImage); //place marker image on the map                 
                    
                    bitmap.recycle();
                }                              
            }
            
            if (userPosArrowImage == null) {
                Bitmap bitmap = getBitmapFromAssets(mapViewRenderer, "DefaultStylePlus.bundle/user_position_arrow.svg");
        
                if (bitmap != null) {
                    userPosArrowImage = new GLMapImage(Integer.MAX_VALUE - 1);
                    userPosArrowImage.setHidden(true);
                    
                    userPosArrowImage.setOffset(bitmap.getWidth() / 2, (int) (bitmap.getHeight() / 2));
                   
                    userPosArrowImage.setPosition(mpt);
                    userPosArrowImage.setBitmap(bitmap);
                    
                    userPosArrowImage.setAngle(isFollowLocationEnabled? 0 : Compass.getAzimuth() * (-1.0f));
    
                    mapViewRenderer.add(userPosArrowImage); //place marker image on the map                 
                    
                    bitmap.recycle();
                }                              
            }
            
            // Accuracy in metres converted to internal map units, the same units the circle
            // polygon uses.
            float radius = (float)mapViewRenderer.convertMetersToInternal(loc.getAccuracy());
            
            if (userPosAccuracyObj == null) {
                // 100 vertices approximate a circle of radius 2048 around the origin, e.g. i = 25
                // gives angle pi/2 and the point (2048, 0); transform mode 1 then positions and
                // scales this shape.
                MapPoint[] points = new MapPoint[100];
                
                for (int i = 0; i < points.length; i++) {
                    double angle = 2 * Math.PI * i / points.length;
                    
                    double px = 2048 * Math.sin(angle);
                    double py = 2048 * Math.cos(angle);
                    
                    points[i] = new MapPoint(px, py);
                }
                
                GLMapVectorObject polygon = GLMapVectorObject.createPolygon(new MapPoint[][] {points}, null);                
                
                userPosAccuracyObj = new GLMapVectorLayer(1);
                userPosAccuracyObj.setTransformMode(1);                               
                userPosAccuracyObj.setPosition(mpt);              
                userPosAccuracyObj.setScale(radius / 2048.0f);
                     
                userPosAccuracyObj.setVectorObject(polygon, GLMapVectorCascadeStyle.createStyle("area{layer:100; width:1pt; fill-color:#3D99FA26; color:#3D99FA26;}"), null);
                
                mapViewRenderer.add(userPosAccuracyObj);
            }
            
            // The arrow needs both the route mode check and a compass reading; otherwise the plain
            // circle is shown.
            if (isArrowAvailable() && Compass.hasAzimuth()) {
                userPosArrowImage.setHidden(false); // show arrow image
                userPosImage.setHidden(true); // hide circle image
            }
            else {
                userPosArrowImage.setHidden(true); // hide arrow image                    
                userPosImage.setHidden(false); // show circle image
            }
            
            // The position change is applied through the animation so movement is smooth; mpt and
            // radius are captured from this fix.
            mapViewRenderer.animate(animation -> applyLocationChange(mpt, radius, animation));
        }
    }
	
    /**
     * The arrow is used only while MapUtils.getRouteMode returns 1.
     */
    private boolean isArrowAvailable() {
        return MapUtils.getRouteMode() == 1;
    }
	
    /**
     * Gesture detector that keeps the zoom within minZ..maxZ (8..20 by default) and reports taps,
     * long presses and view changes to a listener.
     */
    public class DefaultGLMapGesturesDetector extends GLMapGesturesDetector {
        
        int minZ = 8;
        int maxZ = 20;
        
        ListenerGLMapGesturesDetector objListener;
        
        public void setZoomLimits(int minZ, int maxZ) {
            this.minZ = minZ;
            this.maxZ = maxZ;
        }
        
        /**
         * The minimum stays 8; the maximum is 20 when isAllLevels is true and 15 otherwise.
         */
        public void setMaximumZoomLimit(boolean isAllLevels) {
            setZoomLimits(8, isAllLevels? 20 : 15);
        }
        
        /**
         * The parent is given this helper's renderer and a Handler bound to the main looper.
         */
        public DefaultGLMapGesturesDetector(ListenerGLMapGesturesDetector objListener) {
            super(mapViewRenderer, new Handler(Looper.getMainLooper()));
            this.objListener = objListener;
        }
        
        @Override
        public void onZoom(float factor, final float x, final float y) {
            // A zoom outside the limits is snapped back to the nearest bound and the gesture
            // dropped. Inside them, a pinch passes only when it moves away from the bound it would
            // cross: at zoom 20 with max 20, factor 1.2 fails both checks and is ignored, and at
            // exactly 8 a factor of 0.9 is ignored.
            double currZoom = mapViewRenderer.getMapZoom();
            
            if (currZoom < minZ) {
                mapViewRenderer.setMapZoom(minZ);
            }
            else if (currZoom > maxZ) {
                mapViewRenderer.setMapZoom(maxZ);
            }
            else if (factor < 1f && currZoom > minZ) {                
                super.onZoom(factor, x, y);
            }            
            else if (factor > 1f && currZoom < maxZ) {
                super.onZoom(factor, x, y);
            }          
           
            // The listener is told after every zoom gesture, including ignored ones.
            onSurfaceChange(x, y);
        } 
        
        public void onSurfaceChange(float x, float y) {
            if (objListener != null) {
                objListener.onChange(x, y);
            }            
        }
           
        @Override
        public void onTap(int pointersCount, int count, float x, float y) {
            Utils.printMsg("onTap@" + count + ":" + x + ":" + y);
            
            // For multi-taps the zoom is truncated to an int, e.g. 19.7 becomes 19, which is below
            // 20, so the tap still reaches the parent's handling.
            if (count > 1) {
                int currZ = (int) mapViewRenderer.getMapZoom();
                
                Utils.printMsg("currZ@" + currZ);
                
                if (currZ < minZ) {
                    mapViewRenderer.setMapZoom(minZ);  
                }            
                else if (currZ > maxZ) {
                    mapViewRenderer.setMapZoom(maxZ);
                }   
                else if (currZ < maxZ) {
                    super.onTap(pointersCount, count, x, y);
                }  
                
                // Three or more taps are also reported as a long tap at that point, after the
                // parent's handling.
                if (count > 2 && objListener != null) {
                    MapPoint mpt = mapViewRenderer.convertDisplayToInternal(x, y);
                     
                    Utils.printMsg("onTapLong()");    
                    
                    objListener.onTapLong(mpt);
                }
            }
            else {
                super.onTap(pointersCount, count, x, y);
                
                // The single-tap callback fires first, then the marker layers are hit-tested
                // within 20 of the tap; only the first layer with a hit is reported.
                if (count == 1 && objListener != null) {
                    MapPoint mpt = mapViewRenderer.convertDisplayToInternal(x, y);
    
                    Utils.printMsg("onTapOnce()");
                    
                    objListener.onTapOnce(mpt);
                    
                    ArrayList<GLMapMarkerLayer> markerLayers = getMarkers();
                    
                    if (!markerLayers.isEmpty()) {                        
                        for (GLMapMarkerLayer markerLayer : markerLayers) {
                            if (markerLayer != null) {
                                Object markers[] = markerLayer.objectsNearPoint(mapViewRenderer, mpt, 20);
                            
                                if (markers != null && markers.length > 0) {
                                    Utils.printMsg("onMarkerSelected()");
                                    
                                    objListener.onMarkerSelected(markerLayer);
                                    
                                    break;
                                }
                            }                        
                        }                    
                    }                    
                }
            }
            
            onSurfaceChange(x, y);
        }
        
        @Override
        public void onRotate(float angle, float px, float py) {
            // rotation gestures are ignored
        }
        
        @Override
        public void onMove(float x, float y) {
            // The parent pans the map first, then the listener is told.
            super.onMove(x, y);
            
            onSurfaceChange(x, y);
        }
        
        /**
         * Reported to the listener the same way as a triple tap, as onTapLong with the point in
         * internal map coordinates.
         */
        @Override
        public void onLongPress(int n, float fx, float fy) {
            Utils.printMsg("onLongPress@" + fx + ":" + fy);
            
            super.onLongPress(n, fx, fy);
            
            if (objListener != null) {
                MapPoint mpt = mapViewRenderer.convertDisplayToInternal(fx, fy);
                
                objListener.onTapLong(mpt);
            }       
                       
        }
    }
    
    /**
     * Tap positions are internal map points; onChange gets the raw screen coordinates after any
     * zoom, tap or move.
     */
    public interface ListenerGLMapGesturesDetector {
        void onTapOnce(MapPoint mpt);
        void onTapLong(MapPoint mpt);
        void onChange(float x, float y);
        void onMarkerSelected(GLMapMarkerLayer markerLayer);
    }    
    
    /**
     * The listener matters only on the first call; later calls return the existing detector and
     * ignore the argument.
     */
    public DefaultGLMapGesturesDetector getGLMapGesturesDetectorInstance(ListenerGLMapGesturesDetector objListener) {
        if (gesturesDetector == null) {            
            gesturesDetector = new DefaultGLMapGesturesDetector(objListener);
        }
        
        return gesturesDetector;        
    }
    
    public void flyTo(MapGeoPoint mpt, Double zoom) {
        flyTo(mpt, zoom, null);
    }
    
    /**
     * zoom may be null to keep the current zoom; the runnable runs when the flight ends.
     */
    public void flyTo(MapGeoPoint mpt, Double zoom, Runnable runnable) {
        mapViewRenderer.animate(animation -> applyFlyTo(runnable, zoom, mpt, animation));            
    }  
    
    /**
     * Membership is tested with the list's equals-based contains; null gives false.
     */
    public boolean existsMarker(GLMapMarkerLayer markerLayer) {
        if (markerLayer != null) {
            return markerLayers.contains(markerLayer);
        }
        
        return false;
    }
    
    /**
     * Every layer in the list is cast to CustomMarker, so only CustomMarker layers may be added
     * before calling this. It does a linear scan and returns the first id match, or null.
     */
    public CustomMarker findMarker(long markerId) {
        ArrayList<GLMapMarkerLayer> markerLayers = getMarkers();
               
        for (GLMapMarkerLayer markerLayer : markerLayers) {
            CustomMarker obj = (CustomMarker) markerLayer;
            
            if (obj != null && obj.getMarkerId() == markerId) {
                return obj;
            }                        
        }        
        
        return null;
    }
    
    public ArrayList<GLMapMarkerLayer> getMarkers() {
        return markerLayers;
    } 
       
    /**
     * Uses each marker's geoPoint and defers to fitAllPointsInScreen; an empty or null list only
     * shows a debug toast.
     */
    public void fitAllMarkersInScreen(GLMapView view, ArrayList<CustomMarker> markerLayers) { 
        String prefix = "MapHelper." + "fitAllMarkersInScreen()";
        Utils.printMsg(prefix + " in " + view.getContext().getClass().getSimpleName());
        
        if (markerLayers != null && !markerLayers.isEmpty()) {
            ArrayList<MapGeoPoint> mgps = new ArrayList<>();
            
            for (CustomMarker marker : markerLayers) {
                mgps.add(marker.geoPoint);                     
            }
            
            fitAllPointsInScreen(view, mgps);
        }
        else {
            Utils.Show.showToastDebug("fitAllMarkersInScreen() / failed");
        } 
        
    }
    
    /**
     * The map is centred on the points' bounding box, and the fitted zoom is lowered by 0.5 to
     * leave a margin, e.g. 14.2 becomes 13.7. The view's current width and height are used, so it
     * must already be laid out.
     */
    public void fitAllPointsInScreen(GLMapView view, ArrayList<MapGeoPoint> mgps) { 
        String prefix = "MapHelper." + "fitAllPointsInScreen()";
        Utils.printMsg(prefix + " in " + view.getContext().getClass().getSimpleName());
        
        if (mgps != null && !mgps.isEmpty()) {            
            GLMapBBox mbox = new GLMapBBox();
            
            for (MapGeoPoint mgp : mgps) {
                mbox.addPoint(new MapPoint(mgp));
            }
            
            mapViewRenderer.setMapCenter(mbox.center());
            mapViewRenderer.setMapZoom(mapViewRenderer.mapZoomForBBox(mbox, view.getWidth(), view.getHeight()) - 0.5);
        }
        else {
            Utils.Show.showToastDebug("fitAllPointsInScreen() / failed");
        }       
    }
     
    public Context getContext() {
        return ctx;       
    }
    
    /**
     * Throws ClassCastException if the context is not an Activity.
     */
    public Activity getActivity() {
        return (Activity) ctx;       
    }
    
    /**
     * MarkerLayer is a thin wrapper around GLMapMarkerLayer.
     */                
    public static class MarkerLayer extends GLMapMarkerLayer {  
        public MarkerLayer(Object[] markers, GLMapMarkerStyleCollection styles, double timer, int typeMarker) {
            super(markers, styles, timer, typeMarker);
        }
        
        public MarkerLayer(GLMapVectorObjectList vectorObjectList, GLMapVectorCascadeStyle cascadeStyle, GLMapMarkerStyleCollection styles, double timer, int typeMarker) {
            super(vectorObjectList, cascadeStyle, styles, timer, typeMarker);
        }        
    }
    
    /**
     * fillData and fillUnionData add nothing, so marker styles get no extra data from this
     * callback.
     */
    public static class ListenerGLMapMarkerStyleCollectionDataCallback extends GLMapMarkerStyleCollectionDataCallback {
        @Override
        public void fillData(final Object data, final long markerStyle) {
        }
        
        @Override
        public void fillUnionData(final int unionId, final long markerStyle) {
        }  
        
        /**
         * Returns the marker's location; objects other than GLMapVectorObject are placed at (0, 0).
         */               
        @Override
        public MapPoint getLocation(Object object) {
            if ((object instanceof GLMapVectorObject)) {
                GLMapVectorObject gmap = (GLMapVectorObject) object;
                
                return gmap.point();
            }               
            
            return new MapPoint(0, 0);
        }          
    }
    
    
    public static class Marker {
        public static MarkerLayer createMarker(double lat, double lon) {
            return createMarker(lat, lon, null);
        }
    
        /**
         * Shared by all markers that are created without their own styles.
         */
        static ListenerGLMapMarkerStyleCollectionDataCallback DefaultMapMarkerStyleCollectionCallback;
        
        public static ListenerGLMapMarkerStyleCollectionDataCallback getDefaultMapMarkerStyleCollectionDataCallback() { 
            if (DefaultMapMarkerStyleCollectionCallback == null) {
                DefaultMapMarkerStyleCollectionCallback = new ListenerGLMapMarkerStyleCollectionDataCallback();
            }                
            
            return DefaultMapMarkerStyleCollectionCallback;
        }
              
        /**
         * Builds a layer holding one geo point. When no styles are given, a new collection with
         * the shared default callback is created. The layer is returned unattached; addMarker puts
         * it on the map.
         */
        public static MarkerLayer createMarker(double lat, double lon, GLMapMarkerStyleCollection styles) {             
            ArrayList<GLMapVectorObject> markersInfo = new ArrayList<>();
            
            // create marker 
            GLMapVectorObject markerInfo = GLMapVectorObject.createGeoPoint(new MapGeoPoint(lat, lon));
            markersInfo.add(markerInfo);
            
            if (styles == null) {
                // create styles for the marker layer if needed                  
                styles = new GLMapMarkerStyleCollection();         
                styles.setDataCallback(getDefaultMapMarkerStyleCollectionDataCallback());
            }
            
            // create marker's layer             
            MarkerLayer markerLayer = new MarkerLayer(markersInfo.toArray(), 
                    styles,
                    0,
                    4);
            
            return markerLayer; 
        }
    }
    
    /**
     * Each call builds a new label view, inflated asynchronously.
     */
    public LabelView getLabelView(GLMapView mapView, int resourceId) {
        return new MapHelper.LabelView(mapView, resourceId);
    }
    
    /**
     * Label inflated into the map view's parent and placed above a geographic point; labelViewRoot
     * stays null until the posted inflation runs, and hideSightLabel requires it to be set.
     */
    public class LabelView {
        private final GLMapView mapView;
               
        public LabelView(GLMapView mapView, int resourceId) {
            this.mapView = mapView;
            
            // Posting defers inflation until the map view is attached, so its parent exists.
            mapView.post(new Runnable() {
                @Override
                public void run() {
                    View labelView = getActivity().getLayoutInflater().inflate(resourceId, ((ViewGroup) mapView.getParent()));
                    
                    labelViewRoot = labelView.findViewById(R.id.labelViewRoot);
                    labelViewRoot.bringToFront();
                    hideSightLabel();
                }
            });
                      
        }
        
        private Timer timer;                    
        public boolean isLabelVisible = false;
        
        private double lat;
        private double lon;
        
        public View labelViewRoot;
         
        /**
         * Acts only if isLabelVisible is still true when the delayed runnable runs, so a hide in
         * the meantime cancels it. The label is centred horizontally on the point with its bottom
         * sz/2 above it, e.g. point (300, 400), label 200x80 and sz 40 give x = 200 and y = 300.
         */
        public void displaySightLabel(long delayMills) {            
            mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                
                Utils.printMsg("displaySightLabel()@isLabelVisible=" + isLabelVisible);
                
                if (!isLabelVisible) {
                    return;
                }
                
                MapPoint mpt = MapPoint.CreateFromGeoCoordinates(lat, lon);
                
                Utils.printMsg("mpt.x/y=" + mpt.x + "/" + mpt.y);
                
                PointF dsp  = mapViewRenderer.convertInternalToDisplay(mpt);
                
                Utils.printMsg("dsp.x/y=" + dsp.x + "/" + dsp.y);
               
                Utils.printMsg("labelViewRoot@getWidth()/getHeight()=" + labelViewRoot.getWidth() + "/" + labelViewRoot.getHeight()); 
                
                final float sz = MapUtils.Marker.getSmallMrkSize();
                labelViewRoot.setX(dsp.x - labelViewRoot.getWidth() / 2.0f);
                labelViewRoot.setY(dsp.y - sz / 2.0f - labelViewRoot.getHeight());
                
                labelViewRoot.setVisibility(View.VISIBLE);            
                isLabelVisible = true;
            }
        }, delayMills);
        }
             
        public void hideSightLabel() {
            Utils.printMsg("hideSightLabel()");
            
            labelViewRoot.setVisibility(View.GONE);            
            isLabelVisible = false;
        }
        
        /**
         * Hides a visible label and re-places it 500 ms later at its point's current screen
         * position. Any earlier pending timer is cancelled, so only the last call in a burst shows
         * the label.
         */
        public void refreshSightLabel() {
            Utils.printMsg("refreshSightLabel()@isLabelVisible=" + isLabelVisible);
            
            if (timer != null) {
                timer.cancel();
            }
                
            if (labelViewRoot != null && isLabelVisible) {
                labelViewRoot.setVisibility(View.GONE);
                
                timer = new Timer();
                final Timer labelTimer = timer;
                timer.schedule(new TimerTask() {                    
                    @Override
                    public void run() {
                        // Runs on the timer thread, but displaySightLabel only posts to the map
                        // view, so the view is touched on its own thread.
                        displaySightLabel(0);
                        // ends the timer's thread
                        labelTimer.cancel();
                    }
                }, 500);
            }
        }
        
        /**
         * Stores the point, then on the view's thread makes the label INVISIBLE rather than GONE
         * so it keeps a measured size, and lets displaySightLabel position it and make it visible.
         */
        public void showSightLabel(final double lat, final double lon) {
            Utils.printMsg("showSightLabel()");
            
            this.lat = lat;
            this.lon = lon;
                
            mapView.post(new Runnable() {
            @Override
            public void run() {
                if (labelViewRoot == null) {
                    return;
                }
                
                labelViewRoot.setVisibility(View.INVISIBLE); //will be re-enabled in method displaySightLabel
                labelViewRoot.forceLayout();
                
                isLabelVisible = true;
                displaySightLabel(0);                
            }
        });
        }
    }

    /**
     * Callbacks from NavigationCore; the isReroute flag tells a first route apart from one rebuilt
     * after leaving the track.
     */
    public interface ListenerNavigationCore {
        void onAllRoutesCompleted(boolean isReroute);                  
        void onRouteError(boolean isReroute);            
        void onSmallDistance();
        void onDestinationReached();
        void onVerbalTextInstruction(String text);
    }

    /**
     * Turn-by-turn engine: it requests a route, draws it, tracks the current maneuver and the
     * remaining distance, reroutes when the user leaves the track, and reports progress and
     * arrival through the listener.
     */
    public class NavigationCore {              
        GLRoute currentRoute;
        
        GLRouteTracker currentRouteTracker;
        GLRouteManeuver routeManeuver;
        
        /**
         * Destination set by navigationRouteInit and reused for every reroute; reset does not
         * clear it.
         */
        Location currentEndLocation;
        /**
         * Position where the current route or maneuver started being followed; rerouting is
         * measured from here.
         */
        Location lastRerouteLocation;
        
        Location routeManeuverEndLocation;
        
        /**
         * Threshold for a short route, arrival and reaching a maneuver end; the Location checks
         * compare it with distanceTo values in metres.
         */
        final private int minDistance = 20;
                             
        private GLMapTrack track;
        private GLMapVectorStyle trackStyle;
        GLMapTrackData trackData;
        
        private Vibrator vibrator;
        
        private ListenerNavigationCore listenerNavigationCore;
                
        public void setNavigationListener(ListenerNavigationCore listener) {
            this.listenerNavigationCore = listener;
        }
        
        /**
         * Used as the start heading of a route request; it is NaN when the route mode is 1 or no
         * compass reading exists.
         */
        public float getAzimuthOrNan() {
            if (MapUtils.getRouteMode() == 1) {                
                return Float.NaN;
            }
            
            if (Compass.hasAzimuth()) {
                return Compass.getAzimuth();
            }
            
            return Float.NaN;            
        }
        
        /**
         * Only vibrates in route mode 1. From API 31 the vibrator comes from VibratorManager,
         * below that from the legacy service. The waveform starts at once, buzzes 250 ms, pauses
         * 150 ms and buzzes 250 ms, and -1 means no repeat.
         */
        public void vibrateNotification() {
            if (MapUtils.getRouteMode() == 1) {
                try {
                    if (vibrator == null) {
                        if(Build.VERSION.SDK_INT > 30) {
                            vibrator = ((VibratorManager) getContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();                                
                        }
                        else {
                            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        }                     
                    }
                    
                    if (vibrator.hasVibrator()) {
                        long[] pattern = { 0, 250, 150, 250 };
                        VibrationEffect effect = VibrationEffect.createWaveform(pattern, -1);
                        vibrator.vibrate(effect);                        
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    
                }
            }
        }
        
        /**
         * A null route is ignored. Follow mode is turned on before drawing, and a route shorter
         * than minDistance is reset and reported as a small distance without being drawn. The
         * track object is reused across reroutes. The start point is processed against the first
         * maneuver, and onAllRoutesCompleted and the first instruction fire only if that did not
         * already finish navigation.
         */
        private void navigationModeInit(MapGeoPoint geoPoint, GLRoute route, boolean isReroute) {
            if (route != null) {
                currentRoute = route;                                                                            
                
                setEnableFollowLocation(true);
    
                currentRouteTracker = new GLRouteTracker(currentRoute);
                
                trackData = currentRoute.getTrackData(getRouteColor());  
                
                if (trackStyle == null) {
                    trackStyle = GLMapVectorStyle.createStyle("{layer:11; width:10pt; fill-image:'right-arrow-svgrepo-com_15.svg';}");                  
                }
                
                Utils.printMsg("navigationModeInit() @route.getLength()=" + currentRoute.getLength() + " # route.getDuration()=" + Utils.round(currentRoute.getDuration() / 60d, 0));
               
                if (currentRoute.getLength() < minDistance) {
                    Utils.Show.showToastDebug("(2) small distance");
                    
                    outputSmallDistance();
                    
                    return;
                }
                
                if (track == null) { 
                    track = new GLMapTrack(11);                       
                    track.setData(trackData, trackStyle, null); 
                    
                    mapViewRenderer.add(track);
                }
                else {
                    track.setData(trackData, trackStyle, null); 
                }
      
                routeManeuver = currentRoute.getFirstManeuver();                
                Location locationStart = MapUtils.Geo.makeLocation(geoPoint);
                
                if (navigationProcessCurrPoint(locationStart) && listenerNavigationCore != null) {
                    listenerNavigationCore.onAllRoutesCompleted(isReroute);
                    
                    outputRouteManeuver(routeManeuver);
                }           
            }
        }
        
        /**
         * Sets the current maneuver's end location and moves the reroute anchor to loc. It returns
         * false when updTrackerInfo finished navigation, because navigationModeReset then cleared
         * currentRoute.
         */
        private boolean navigationProcessCurrPoint(Location loc) {
            MapGeoPoint geoPoint = new MapGeoPoint(routeManeuver.getEndPoint());
            routeManeuverEndLocation = MapUtils.Geo.makeLocation(geoPoint);
            
            lastRerouteLocation = loc;
            
            updTrackerInfo(loc);
       
            return currentRoute != null;
        }
            
        /**
         * The end point is read from currentEndLocation, and the old route and track are cleared
         * before a new request. The start carries the current heading if available; the unit
         * system is 1 when km mode is off. On success the route goes to navigationModeInit; on
         * failure the listener hears onRouteError and an alert is shown.
         */
        private void navigationRouteCreate(MapGeoPoint geoPoint, boolean isReroute) {
            MapGeoPoint endGeoPoint = new MapGeoPoint(currentEndLocation.getLatitude(), currentEndLocation.getLongitude());
            
            navigationModeReset();               
                                 
            Utils.printMsg("navigationRouteCreate()#departure:" + geoPoint.lat + "," + geoPoint.lon);
            Utils.printMsg("navigationRouteCreate()#destination:"   + endGeoPoint.lat + "," + endGeoPoint.lon);
                     
            GLRouteRequest request = new GLRouteRequest();         
            request.setLocale(String.valueOf(Locale.ENGLISH));
            
            // add Start point            
            request.addPoint(new GLRoutePoint(geoPoint, getAzimuthOrNan(), 0));
            // add End point     
            request.addPoint(new GLRoutePoint(endGeoPoint, Float.NaN, 0));
            // define the route mode here
            MapUtils.initRouteMode(request);
                      
            request.setUnitSystem((!AppSettings.getInstance().isKmModeOn())? 1 : 0);
            request.startOffline(getValhallaConfig(getContext()), new GLRouteRequest.ResultsCallback() {
                @Override
                public void onResult(GLRoute route) {
                    navigationModeInit(geoPoint, route, isReroute);
                }          
                @Override
                public void onError(GLMapError error) {
                    Utils.Show.showToastDebug(error.message == null ? error.toString() : error.message);
                    
                    if (listenerNavigationCore != null) {
                        listenerNavigationCore.onRouteError(isReroute);
                    }
                    
                    Utils.logEvent(getContext(), "app", "nav_route_error");
                    Utils.Show.showAlertDialog(getContext(), getContext().getString(R.string.route_failed));                            
                }
            }); 
        }  
        
        private void outputRouteCoordinates() {
        }
        
        /**
         * Vibrates, clears navigation state, and tells the listener that the trip was too short.
         */
        private void outputSmallDistance() {            
            vibrateNotification();
                   
            navigationModeReset();
            
            if (listenerNavigationCore != null) {
                listenerNavigationCore.onSmallDistance();  
                
                Utils.logEvent(getContext(), "app", "nav_route_reached_destination_20m");
            }
        }
        
        public GLRouteTracker getTrackerInfo() {
            return currentRouteTracker;        
        }
        
        /**
         * Feeds the position to the tracker with a NaN third argument; when less than minDistance
         * remains, navigation finishes. It returns true whenever a route and tracker existed on
         * entry, even if navigation has just finished.
         */
        public boolean updTrackerInfo(Location loc) {
            if (currentRoute != null && currentRouteTracker != null) {      
                currentRouteTracker.updateLocation(loc.getLatitude(), loc.getLongitude(), Float.NaN);
                
                if (currentRouteTracker.getRemainingDistance() < minDistance) {
                    Utils.Show.showToastDebug("(4) reached destination");
                    
                    navigationFinished();
                }
                
                return true;
            }   
            
            return false;
        }
        
        /**
         * Checks run in a fixed order. First, within minDistance of the destination ends
         * navigation. Second, within minDistance of the maneuver end advances to the next
         * maneuver, or finishes if none remains. Third, a reroute starts only if the user is more
         * than 50 m (route mode 2) or 30 m (other modes) from the last anchor and no track point
         * lies within 30 of the position, e.g. 35 m away in mode 1 with no nearby track point.
         */
        public void navigationModeProcess(Location loc) {
            if (loc == null || currentRoute == null) {
                return;
            }
            
            final float distToManeuverEndPos = loc.distanceTo(routeManeuverEndLocation);               
            final float distToLastReroutePos = loc.distanceTo(lastRerouteLocation);  
                    
            final MapPoint mpt = MapPoint.CreateFromGeoCoordinates(loc.getLatitude(), loc.getLongitude());
            
            float maxRerouteDistance = (MapUtils.getRouteMode() == 2? 50 : 30);
            
            Utils.printMsg("navigationModeProcess() @distToManeuverEndPos = " + distToManeuverEndPos + " @distToLastReroutePos = " + distToLastReroutePos);
            
            if (loc.distanceTo(currentEndLocation) < minDistance) {
                Utils.Show.showToastDebug("(2) reached destination");
                
                navigationFinished();
                
                return;
            }
            
            if (distToManeuverEndPos < minDistance) {   
                routeManeuver = currentRoute.getNextManeuver(routeManeuver);
                
                if (routeManeuver == null) {
                    Utils.Show.showToastDebug("(1) reached destination");
                    
                    navigationFinished();
                    
                    return;
                }  
                
                if (navigationProcessCurrPoint(loc)) {
                    outputRouteManeuver(routeManeuver);
                }
            }
            else if (distToLastReroutePos > maxRerouteDistance && trackData.findNearestPoint(mapViewRenderer, mpt, 30) == null) {
                    Utils.Show.showToastDebug("forcing reroute");                                                                      
                    
                    vibrateNotification(); 
                    
                    MapGeoPoint geoPoint = new MapGeoPoint(mpt);
                                                                    
                    navigationRouteCreate(geoPoint, true);
            }
        }
        
        /**
         * Vibrates, clears navigation state, then tells the listener the destination was reached
         * and logs the event.
         */
        public void navigationFinished() {
            vibrateNotification();
            
            navigationModeReset();
            
            if (listenerNavigationCore != null) {
                listenerNavigationCore.onDestinationReached();
                 
                Utils.logEvent(getContext(), "app", "nav_route_reached_destination");
            }
        }
        
        /**
         * Clearing currentRoute stops navigationModeProcess; the destination, tracker and last
         * maneuver are kept, and the drawn track is removed from the map.
         */
        public void navigationModeReset() {
            currentRoute = null;
            trackData = null;
                                     
            setEnableFollowLocation(false);
            
            if (track != null) {
                mapViewRenderer.remove(track);
                
                track = null;
            }            
        }
        
        /**
         * Trips shorter than minDistance are reported as small distance at once, without storing a
         * destination or building a route.
         */
        public void navigationRouteInit(MapGeoPoint startGeoPoint, MapGeoPoint endGeoPoint) { 
            Utils.printMsg("navigationRouteInit()"); 
                   
            if (startGeoPoint.distanceToGeoPoint(endGeoPoint) < minDistance) {
                Utils.Show.showToastDebug("(1) small distance");
                
                outputSmallDistance();
                
                return;
            }
            
            currentEndLocation = MapUtils.Geo.makeLocation(endGeoPoint);

            navigationRouteCreate(startGeoPoint, false);       
        }  
        
        /**
         * Sends the maneuver's pre-transition text to the listener; routeManeuverEndLocation must
         * already be set, which navigationProcessCurrPoint does before each call.
         */
        public void outputRouteManeuver(GLRouteManeuver routeManeuver) {        
            Utils.printMsg("routeManeuverEndLocation: " + routeManeuverEndLocation.toString());
            
            if (listenerNavigationCore != null) {
                String verbalPreTransitionInstruction = routeManeuver.getVerbalPreTransitionInstruction();
                
                listenerNavigationCore.onVerbalTextInstruction(verbalPreTransitionInstruction);                 
            }                        
        }                       
    }
    
    /**
     * Enabling pushes the current location at once so the map moves there, and the angle animation
     * always runs to rotate the map or set it back north-up.
     */
    public void setEnableFollowLocation(boolean flag) {
        Utils.printMsg("setEnableFollowLocation@" + flag);
        
        isFollowLocationEnabled = flag;
        
        if (flag) {
            onLocationChanged(MapUtils.Geo.getCurrentLocation());
        }
        
        mapViewRenderer.animate(animation -> applyFollowLocation(animation));
    }
    
    public void setEnableDisplayLocation(boolean flag, boolean flyTo) {
        setEnableDisplayLocation(flag, flyTo, 17.0);
    }
    
    /**
     * When not all levels are allowed, any zoom above mapzoom_max is pulled down to it.
     */
    public void zoomCorrection(boolean isAllLevels, int mapzoom_max) {
        if (!isAllLevels) {
            double zoom = mapViewRenderer.getMapZoom(); 
            
            if (zoom > mapzoom_max) {
                mapViewRenderer.setMapZoom(mapzoom_max);
            }
        }
    }
    
    /**
     * Disabling hides both position images but leaves the accuracy circle on the map. A fly-to
     * only ever zooms in: at zoom 12 with target 17 it flies to 17, at 18 it passes null and keeps
     * 18.
     */
    public void setEnableDisplayLocation(boolean flag, boolean flyTo, double zoom) {
        Utils.printMsg("setEnableDisplayLocation@" + flag);
        
        isDisplayLocationEnabled = flag;
        
        if (flag) {
            onLocationChanged(MapUtils.Geo.getCurrentLocation());
        }
        else if (userPosArrowImage != null && userPosImage != null){                        
            userPosArrowImage.setHidden(true);                
            userPosImage.setHidden(true);         
        }
                           
        if (flyTo) {
            flyTo(MapUtils.Geo.getCurrentGeoCoordinate(), (mapViewRenderer.getMapZoom() < zoom)? zoom : null);
        }    
    }
    
    /**
     * Lazily creates the single NavigationCore for this helper.
     */
    public NavigationCore getNavigationCore() {
        if (navCore == null) {
            navCore = new NavigationCore();
        }
        
        return navCore;       
    }
    
    /**
     * The layer is both recorded in markerLayers and added to the renderer, so taps and findMarker
     * can see it.
     */
    public void addMarker(GLMapMarkerLayer markerLayer) {
        markerLayers.add(markerLayer);
        
        mapViewRenderer.add(markerLayer);
    }
    
    /**
     * The renderer removal runs even when the layer was not in the list.
     */
    public void removeMarker(GLMapMarkerLayer markerLayer) {
        if (markerLayers.remove(markerLayer)) {            
            markerLayers.trimToSize();
        }
        
        mapViewRenderer.remove(markerLayer);
    }
    
    // concrete implementation of scale ruler
    public void addScaleRuler() {
        // 100 - draw order of the ruler layer
        GLMapScaleRuler ruler = new GLMapScaleRuler(100);
        ruler.setPlacement(0, 10, 80, 200.0);
     
        mapViewRenderer.add(ruler);
    }
    
    /**
     * Sets English labels and metric or imperial units from AppSettings. It raises the font scale
     * only when the system scale is above 1 and caps the frame rate at 100 from the display
     * refresh rate. The context must be an Activity for the refresh rate; any failure there is
     * printed and skipped. The style is parsed from the bundled assets with the Light theme, and
     * requireNonNull throws if parsing gives null.
     */
    public static GLMapViewRenderer applyBaseSettings(Context context, GLMapView mapView) {
        GLMapViewRenderer renderer = mapView.renderer;              
      
        GLMapLocaleSettings localeSettings = new GLMapLocaleSettings(new String[] { String.valueOf(Locale.ENGLISH) }, (!AppSettings.getInstance().isKmModeOn())? 1 : 0);            
        
        renderer.setLocaleSettings(localeSettings); 
      
        if (context != null) {
            try {
                Configuration cfg = new Configuration(context.getResources().getConfiguration());
                
                if (cfg.fontScale > 1f) { //Scale factor of fonts displayed on the screen.
                    renderer.setFontScale(cfg.fontScale);
                }       
                
                float fps = ((Activity) context).getWindowManager().getDefaultDisplay().getRefreshRate();            
                
                if (fps != renderer.getFps()) {                        
                    renderer.setFps((fps > 100)? 100 : fps);  // capped at 100 FPS
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();               
            } 
        }
        
        GLMapStyleParser parser = new GLMapStyleParser(context.getAssets(), "DefaultStylePlus.bundle");
        parser.setOptions(Collections.singletonMap("Theme", "Light"), Boolean.TRUE);
        GLMapVectorCascadeStyle style = parser.parseFromResources();
        renderer.setStyle(Objects.requireNonNull(style));
                                 
        return renderer;               
    }
        
    /**
     * Manages per-area offline data: each area has a map file (data set 0, .vmtar) and a
     * navigation file (data set 1, .navtar) under the maps folder.
     */
    public static class MapData {   
        public final static String dataSetFileMask = "-city-bbox-map";
        /**
         * Maps an area's base file name to the data set kinds already registered with
         * GLMapManager, so the same file is not added twice.
         */
        static HashMap<String, ArrayList<Integer>> enabledDataSets = new HashMap<String, ArrayList<Integer>>();
           
        /**
         * Builds the base name from the id, e.g. 7 gives "7-city-bbox-map", and preloads only
         * names not yet in enabledDataSets.
         */
        public static void checkMapBboxData(Context ctx, int epsgId) {
            String dataSetName = epsgId + dataSetFileMask;
            
            if (!enabledDataSets.containsKey(dataSetName)) {
                preloadMapBboxData(ctx, dataSetName);
            }
        }
        
        /**
         * Returns how many of the area's two files exist on disk, from 0 to 2; it does not need
         * the engine.
         */
        public static int countMapBboxData(Context ctx, int epsgId) {                
            String dataSetFile = epsgId + dataSetFileMask;
            
            File vmtar = getFileNameOfMap(dataSetFile);
            File navtar = getFileNameOfNav(dataSetFile);
            
            int rez = 0;
            
            if (vmtar.exists()) {
                rez++;
            }
            
            if (navtar.exists()) {
                rez++;
            }
            
            Utils.printMsg("countMapBboxData(): #rez=" + rez);
            
            return rez;
        }
        
        /**
         * Returns -1 before the engine is ready, otherwise the number of files removed. Each data
         * set is removed from GLMapManager before its file is deleted, and the area is dropped
         * from enabledDataSets.
         */
        public static int deleteMapBboxData(Context ctx, int epsgId) {
            String dataSetFile = epsgId + dataSetFileMask;
            
            if (!initEngineOk) {
                return -1;
            }
            
            int rez = 0;
            
            File vmtar = getFileNameOfMap(dataSetFile);
            File navtar = getFileNameOfNav(dataSetFile);
            
            if (vmtar.exists()) {         
                GLMapManager.RemoveDataSet(0, vmtar.getAbsolutePath());
                vmtar.delete();
                rez++;
            }
            
            if (navtar.exists()) {
                GLMapManager.RemoveDataSet(1, navtar.getAbsolutePath());          
                navtar.delete();
                rez++;
            }
            
            enabledDataSets.remove(dataSetFile);
            
            return rez;
        }
        
        /**
         * With reDownloadAll false, only the missing files are fetched; the two downloads are
         * started one after the other and may run at the same time.
         */
        public static void downloadMapBboxData(final Context ctx, final String dataSetFile, final GLMapBBox bbox, final ListenerGLMapManagerStateBbox listener, boolean reDownloadAll) {
            if (!initEngineOk) {
                return;
            }
              
            File vmtar = getFileNameOfMap(dataSetFile);
            File navtar = getFileNameOfNav(dataSetFile);
    
            if (reDownloadAll || !vmtar.exists()) {
                downloadMapBboxDataHelper(0, dataSetFile, vmtar, bbox, listener);
            }
         
            if (reDownloadAll || !navtar.exists()) {
                downloadMapBboxDataHelper(1, dataSetFile, navtar, bbox, listener);                                
            }
        }
        
        /**
         * Reports start, then the task id once the download is created. The file lands in a .tmp
         * file that replaces the real one and is registered only on error-free completion, so a
         * failed download never overwrites a good file. fileSize holds the last downloadedSize
         * seen, or -1 if no progress arrived.
         */
        private static void downloadMapBboxDataHelper(final int dataSet, final String dataSetFile, final File dataFile, final GLMapBBox bboxData, final ListenerGLMapManagerStateBbox listener) {
           if (listener != null) {
               listener.onStartDownloading(dataSet);
           }
            
           // download into a temporary file first, renamed once finished
           final File dataFileTmp = new File(dataFile + ".tmp");
            
           long taskId = GLMapManager.DownloadDataSet(dataSet, dataFileTmp.getAbsolutePath(), bboxData, new GLMapManager.DownloadCallback() {              
                    long fileSize = -1;

                    @Override
                    public void onProgress(long totalSize, long downloadedSize, double speed) {
                        this.fileSize = downloadedSize;
                        
                        if (listener != null) {
                            listener.onProgress(dataSet, totalSize, downloadedSize, speed);
                        }
                    }

                    @Override
                    public void onFinished(GLMapError glMapError) {
                        Utils.printMsg("downloadMapBboxDataHelper.onFinished()@");
                        
                        if (glMapError == null && dataFileTmp.exists()) {
                            if (dataFile.exists()) {
                                dataFile.delete();
                            }
                                
                            dataFileTmp.renameTo(dataFile);
                            
                            enableDataSet(dataSet, dataSetFile, dataFile, bboxData);
                        }      
                    
                       if (listener != null) {
                           listener.onFinishedDownloading(glMapError, dataSet, dataFile, bboxData, fileSize);
                       }
                    }
                });  
               
           if (listener != null) {
               listener.onTaskCreated(dataSet, taskId);
           }
        }
            
        public static File getFileNameOfMap(String dataSetFile) {
            return new File(getMapsWriteDir(), FileNameHelper.concat(dataSetFile, ".vmtar"));
        }
        
        public static File getFileNameOfNav(String dataSetFile) {
            return new File(getMapsWriteDir(), FileNameHelper.concat(dataSetFile, ".navtar"));           
        }
        
        /**
         * Registers a file with GLMapManager once per area and kind; a repeat for the same pair
         * returns early. bbox may be null, as preloadMapBboxData passes it.
         */
        public static void enableDataSet(int dataSet, String dataSetFile, File dataFile, GLMapBBox bbox) {                
            Utils.printMsg("enableDataSet(): dataSet=" + dataSet + "#dataSetFile=" + dataSetFile + "#dataPath=" + dataFile);        
            
            if (!enabledDataSets.containsKey(dataSetFile)) {
                Utils.printMsg("enableDataSet(): adding new #dataSetFile=" + dataSetFile + "#dataPath=" + dataFile);
                
                enabledDataSets.put(dataSetFile, new ArrayList<Integer> ());                     
            }
            else {
                if (enabledDataSets.get(dataSetFile).contains(dataSet)) {
                    Utils.printMsg("enableDataSet(): already exists");
                    
                    return;
                }
                
                Utils.printMsg("enableDataSet(): adding one more #dataSetFile=" + dataSetFile + "#dataPath=" + dataFile);                                   
            }
            
            enabledDataSets.get(dataSetFile).add(dataSet);    
            
            GLMapManager.AddDataSet(dataSet, bbox, dataFile.getAbsolutePath(), null, null);                
        }
        
        /**
         * Returns -1 before the engine is ready, otherwise how many existing files (0 to 2) were
         * registered, without a bounding box.
         */
        public static int preloadMapBboxData(Context ctx, String dataSetFile) {                
            int rez = -1; //error
            
            if (initEngineOk) {
                File vmtar = getFileNameOfMap(dataSetFile);
                File navtar = getFileNameOfNav(dataSetFile);
                
                rez = 0;
                
                if (vmtar.exists()) {              
                    enableDataSet(0, dataSetFile, vmtar, null);

                    rez++;
                }
                 
                if (navtar.exists()) {
                    enableDataSet(1, dataSetFile, navtar, null);
                    
                    rez++;
                }
            }
            
            Utils.printMsg("preloadMapBboxData(): #rez=" + rez);
            
            return rez;
        }
                
        /**
         * A download starts only when neither file exists; with one file present nothing is
         * fetched, and before engine init preload gives -1 so nothing happens.
         */
        public static void initMapBboxData(Context ctx, int epsgId, GLMapBBox bbox, ListenerGLMapManagerStateBbox listener) {
            String fileNameMask = epsgId + MapData.dataSetFileMask;
            
            if (preloadMapBboxData(ctx, fileNameMask) == 0) {
                downloadMapBboxData(ctx, fileNameMask, bbox, listener, false);                
            }
        }
                
        /**
         * The state listener is added on every call. With an empty map list the list is updated
         * first, then the first map at the point is downloaded. Otherwise the first map at the
         * point is downloaded only if its size on disk for data sets 3 is zero.
         */
        public static void downloadMapDataIfNeeded(final MapPoint endPoint, GLMapManager.StateListener mapStateListener) {
            if (!initEngineOk) {
                return;
            }
            
            if (mapStateListener != null) {
                GLMapManager.addStateListener(mapStateListener);
            }
    
            GLMapInfo[] maps = GLMapManager.GetMaps();
            
            Utils.printMsg("maps.length=" + maps.length);
    
            GLMapLocaleSettings localeSettings = new GLMapLocaleSettings();
                    
            if (maps.length == 0) {
                GLMapManager.UpdateMapList(new GLMapManager.MapListUpdateCallback() {
                    
                    @Override
                    public void onFinished(boolean b) {
                        if (b) {
                            // get available maps at the given point
                            GLMapInfo[] pointInfos = GLMapManager.MapsAtPoint(endPoint);
                            
                            if (pointInfos != null && pointInfos.length != 0 ) {
                                GLMapInfo ptMapInfo = pointInfos[0]; //use the first map
                                
                                Utils.printMsg("(1) ptMapInfo id/name/size@" + ptMapInfo.getMapID() + " / " + ptMapInfo.getLocalizedName(localeSettings) + " / " +  ptMapInfo.getSizeOnDisk(3));                            
                                       
                                GLMapManager.DownloadDataSets(ptMapInfo, 3);                             
                            }
                        }
                    }
                });
            }
            else { //existing
                // get available maps at the given point
                GLMapInfo[] pointInfos = GLMapManager.MapsAtPoint(endPoint);
                
                if (pointInfos != null && pointInfos.length != 0 ) {                    
                    GLMapInfo ptMapInfo = pointInfos[0]; //use the first map
                    
                    Utils.printMsg("(2) ptMapInfo id/name/size@" + ptMapInfo.getMapID() + " / " + ptMapInfo.getLocalizedName(localeSettings) + " / " +  ptMapInfo.getSizeOnDisk(3));                            
    
                    for (GLMapInfo glMapInfo : maps) {                          
                        if (glMapInfo.getSizeOnDisk(3) > 0) {
                            Utils.printMsg("glMapInfo id/name/size@" + glMapInfo.getMapID() + " / " + glMapInfo.getLocalizedName(localeSettings) + " / " +  glMapInfo.getSizeOnDisk(3));
                        }
                        
                        if (glMapInfo.getMapID() == ptMapInfo.getMapID() && (glMapInfo.getSizeOnDisk(3) == 0)) {
                            GLMapManager.DownloadDataSets(glMapInfo, 3);
                        }
                    }                    
                }
            }
        }
        
        /**
         * Removes leftover .tmp files, ones no finished download renamed; the suffix match ignores
         * case.
         */
        public static void deleteMapDataTmpFiles() {
            File files[] = getMapsWriteDir().listFiles(new FilenameFilter() {              
              @Override
              public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".tmp");
              }
            });
            
            if (files != null) {
                for (File file : files) {
                    file.delete();              
                }            
            }
        } 
        
        public interface ListenerGLMapManagerStateBbox {        
            void onTaskCreated(int dataSet, long downloadId);
            void onStartDownloading(int dataSet);
            void onProgress(int dataSet, long size, long downloaded, double progress);
            void onFinishedDownloading(GLMapError error, int dataSet, File dataSetPath, GLMapBBox bbox, long downloaded);
        }
    }
    
    /**
     * Switches to the UI thread through the view's Activity; a context that is not an Activity
     * throws, and the exception is printed.
     */
    public static void setAlpha(final GLMapView mapView, final float alpha) {
        try {
            ((Activity) mapView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {  
                    mapView.setAlpha(alpha);                   
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();               
        }            
    }
         
    public static void copyFromAssets(Context ctx, String path, String to) throws IOException {
        InputStream is = ctx.getAssets().open(path);
        FileOutputStream fo = new FileOutputStream(to);        
        IOUtils.copy(is, fo);              
        is.close();
        fo.close();
    }
    
    public static void copyFromAssetsDecompressed(final Context ctx, final String path, final String to) {
    }
    
    /**
     * Reads the raw resource once and returns the cached text after that, even when the read
     * failed.
     */
    public static String getValhallaConfig(Context ctx) {
        if (valhallaConfig == null) {
            valhallaConfig = "";
            
            try (InputStream raw = ctx.getResources().openRawResource(R.raw.valhalla)) {
                valhallaConfig = IOUtils.toString(raw, StandardCharsets.UTF_8);
            }
            catch (IOException ex) {
                ex.printStackTrace();                
            }
        }
                
        return valhallaConfig;
    }
    
    /**
     * Returns true at once after an earlier success. It creates the maps folder one level deep and
     * registers it both as the writable store and as a read-only source. An exception leaves
     * initEngineOk unchanged.
     */
    public static boolean initGlobusEngine(Context ctx) {         
        if (initEngineOk) {
            return true;
        }  
        
        try {
            File path = getMapsWriteDir();
            
            if (!path.exists()) {
                path.mkdir();
            }
            
            String writableDir = path.getAbsolutePath();            
            HashSet<String> readOnlyDirs = new HashSet<>();            
            readOnlyDirs.add(writableDir);
            
            GLMapManager.SetStorages(ctx, writableDir, readOnlyDirs);
            
            if (GLMapManager.Initialize(ctx, "YOUR_GLMAP_API_KEY", null)) {
                Utils.printMsg("SUCCESS: GLMapManager.Initialize()");
                
                initEngineOk = true;
                
            }
            else {
                Utils.printMsg("FAILED: GLMapManager.Initialize()");               
                
                initEngineOk = false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();            
        }
        
       return initEngineOk;
    }
            
    /**
     * The renderer must be attached to a view, whose assets and screen scale are used to render
     * the SVG.
     */
    public static Bitmap getBitmapFromAssets(GLMapViewRenderer objRenderer, final String file) {
        return SVGRender.render(objRenderer.attachedView.getContext().getAssets(), file, SVGRender.transform(objRenderer.screenScale));
    }
    
    private static File getDefaultMapsWriteDir(Context ctx) {
        File externalFilesDir = null;
        
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File[] dirs = ctx.getExternalFilesDirs(null);
            
            if (dirs != null) {
                for (File dir : dirs) {
                    if (dir != null && dir.canWrite()) {
                        try {
                            // check that the directory is writable, then prefer the one with most free space
                            File.createTempFile("test", "file", dir).delete();
                            if (externalFilesDir == null  || externalFilesDir.getFreeSpace() < dir.getFreeSpace()){
                                externalFilesDir = dir;
                            }
                        }
                        catch (Exception ex) {
                            // skip directories that cannot be written
                        } 
                    }
                }
            }
            
            if (externalFilesDir == null) {
                externalFilesDir = ctx.getExternalFilesDir(null);
            }
            
            if (externalFilesDir != null) {
                return externalFilesDir;
            }
        }
        
        return ctx.getFilesDir();
    }

    /**
     * Always the "maps" folder under the app root folder; it is created by initGlobusEngine.
     */
    public static File getMapsWriteDir() {  
        File appPath = new File(Utils.getAppRootFolder(), "/maps");
        
        return appPath;
    }    
    
    public static int getRouteColor() {
        return Color.argb(255, 255, 0, 0);
    }
    
    public static int getTrackColor() {                
        return Color.argb(255, 106, 90, 205);// SlateBlue
    }
    
    public static int getTrackColorDisabled() {                
        return Color.argb(255, 128, 128, 128);// Gray
    }
}
