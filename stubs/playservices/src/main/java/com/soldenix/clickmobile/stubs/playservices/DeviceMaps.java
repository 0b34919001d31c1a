/*
 * These Robolectric shadows replace the maps renderer with in-memory records. SupportMapFragment
 * creates one GoogleMap over a do-nothing proxy, and ShadowGoogleMap keeps the markers, polylines,
 * camera and listeners. The camera factories and BitmapDescriptorFactory remember each
 * CameraUpdate or icon in weak maps that moveCamera and addMarker look up. ShadowProjection reads
 * the map's live camera and view size through Web Mercator. Listener calls are posted to the main
 * looper, so a test must idle that looper before they run.
 */
package com.soldenix.clickmobile.stubs.playservices;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the device's map renderer (Google Play services' maps module), which Robolectric
 * lacks: Robolectric shadows for the start and the tests. SupportMapFragment shows a plain view and
 * hands out a GoogleMap that draws nothing but keeps what the app puts on it (markers, polylines,
 * camera, map type, listeners); it tells the app when it has loaded and when the camera stops, and
 * answers the projection from its camera in Web Mercator, as a renderer would.
 */
public final class DeviceMaps {

    private DeviceMaps() {
    }

    /** The map of a map fragment, or null before the fragment asked for it. */
    public static GoogleMap map(SupportMapFragment fragment) {
        return ((ShadowSupportMapFragment) Shadow.extract(fragment)).map;
    }

    public static ShadowGoogleMap shadow(GoogleMap map) {
        return Shadow.extract(map);
    }

    public static ShadowMarker shadow(Marker marker) {
        return Shadow.extract(marker);
    }

    public static ShadowPolyline shadow(Polyline polyline) {
        return Shadow.extract(polyline);
    }

    /**
     * An object of the maps client library over a delegate that draws nothing: the renderer's side of
     * every call the shadows here do not take answers nothing (null, 0, false).
     */
    private static <T> T withoutDelegate(Class<T> type) {
        Class<?> delegate = null;
        for (java.lang.reflect.Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInterface()) {
                delegate = c.getParameterTypes()[0];
            }
        }
        Object nothing = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {delegate}, (proxy, method, args) ->
                method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                        ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(delegate, nothing));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Implements(SupportMapFragment.class)
    public static class ShadowSupportMapFragment {
        private GoogleMap map;
        private View view;

        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            view = new FrameLayout(inflater.getContext());
            return view;
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            if (map == null) {
                map = withoutDelegate(GoogleMap.class);
                shadow(map).view = view;
            }
            post(() -> callback.onMapReady(map));
        }
    }

    /** The map: what the app put on it, its camera (target and zoom) and its listeners. */
    @Implements(GoogleMap.class)
    public static class ShadowGoogleMap {
        @RealObject
        private GoogleMap real;
        private View view;
        public final List<Marker> markers = new ArrayList<>();
        public final List<Polyline> polylines = new ArrayList<>();
        private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
        private int mapType = GoogleMap.MAP_TYPE_NORMAL;
        private boolean traffic;
        private boolean myLocation;
        private UiSettings uiSettings;
        private GoogleMap.OnMapClickListener mapClick;
        private GoogleMap.OnMarkerClickListener markerClick;
        private GoogleMap.OnCameraIdleListener cameraIdle;

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            Marker marker = withoutDelegate(Marker.class);
            ShadowMarker m = shadow(marker);
            m.map = this;
            m.position = options.getPosition();
            m.zIndex = options.getZIndex();
            m.anchorU = options.getAnchorU();
            m.anchorV = options.getAnchorV();
            m.visible = options.isVisible();
            m.title = options.getTitle();
            m.snippet = options.getSnippet();
            // An icon is kept only if it came from fromBitmap. Any other descriptor is recorded as
            // null, while the real map would draw it.
            m.icon = options.getIcon() == null ? null : ShadowBitmapDescriptorFactory.BITMAPS.get(options.getIcon());
            markers.add(marker);
            return marker;
        }

        @Implementation
        protected Polyline addPolyline(PolylineOptions options) {
            Polyline polyline = withoutDelegate(Polyline.class);
            ShadowPolyline p = shadow(polyline);
            p.map = this;
            p.points = new ArrayList<>(options.getPoints());
            p.color = options.getColor();
            p.width = options.getWidth();
            polylines.add(polyline);
            return polyline;
        }

        @Implementation
        protected void clear() {
            markers.clear();
            polylines.clear();
        }

        @Implementation
        protected CameraPosition getCameraPosition() {
            return camera;
        }

        /** Moves the camera at once; the camera stops (OnCameraIdleListener) right after. */
        @Implementation
        protected void moveCamera(CameraUpdate update) {
            // Only updates from newLatLngZoom and newLatLngBounds move the camera. Any other
            // CameraUpdate leaves it where it is but still posts the idle callback, whereas the
            // real map would move.
            Object move = ShadowCameraUpdateFactory.MOVES.get(update);
            if (move instanceof CameraPosition) {
                camera = (CameraPosition) move;
            } else if (move instanceof Object[]) {
                LatLngBounds bounds = (LatLngBounds) ((Object[]) move)[0];
                int padding = (Integer) ((Object[]) move)[1];
                // Tilt and bearing are always reset to 0. For example, bounds with padding 20 in a
                // 320×200 view are fitted to a 280×160 area.
                camera = new CameraPosition(bounds.getCenter(), fitZoom(bounds, padding), 0, 0);
            }
            post(() -> {
                if (cameraIdle != null) cameraIdle.onCameraIdle();
            });
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
            // The camera jumps at once instead of animating, and the cancel and duration overloads
            // are not shadowed.
            moveCamera(update);
        }

        @Implementation
        protected int getMapType() {
            return mapType;
        }

        @Implementation
        protected void setMapType(int type) {
            mapType = type;
        }

        @Implementation
        protected boolean isTrafficEnabled() {
            return traffic;
        }

        @Implementation
        protected void setTrafficEnabled(boolean enabled) {
            traffic = enabled;
        }

        @Implementation
        protected boolean isMyLocationEnabled() {
            return myLocation;
        }

        @Implementation
        protected void setMyLocationEnabled(boolean enabled) {
            myLocation = enabled;
        }

        @Implementation
        protected UiSettings getUiSettings() {
            if (uiSettings == null) {
                // These settings are not kept: their setters do nothing and their getters answer
                // false, unlike the real map, which remembers them.
                uiSettings = withoutDelegate(UiSettings.class);
            }
            return uiSettings;
        }

        @Implementation
        protected Projection getProjection() {
            // Unlike the real Projection, which is a snapshot, this one reads the live camera, so
            // it follows later camera moves.
            Projection projection = withoutDelegate(Projection.class);
            ((ShadowProjection) Shadow.extract(projection)).map = this;
            return projection;
        }

        @Implementation
        protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
            mapClick = listener;
        }

        @Implementation
        protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClick = listener;
        }

        @Implementation
        protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
            cameraIdle = listener;
        }

        /** The map's tiles are loaded right away; the camera then stops where it is. */
        @Implementation
        protected void setOnMapLoadedCallback(GoogleMap.OnMapLoadedCallback callback) {
            // The callback fires on the next main-looper turn with no tile loading.
            post(() -> {
                callback.onMapLoaded();
                if (cameraIdle != null) cameraIdle.onCameraIdle();
            });
        }

        /** The user taps the map somewhere. */
        public void tapMap() {
            if (mapClick != null) mapClick.onMapClick(camera.target);
        }

        /** The user taps a marker; returns whether the app took the tap. */
        public boolean tap(Marker marker) {
            return markerClick != null && markerClick.onMarkerClick(marker);
        }

        public int mapType() {
            return mapType;
        }

        public boolean myLocationShown() {
            return myLocation;
        }

        private int width() {
            // Before layout the view is taken as 320×200, while the real map measures its actual
            // view.
            return view != null && view.getWidth() > 0 ? view.getWidth() : 320;
        }

        private int height() {
            return view != null && view.getHeight() > 0 ? view.getHeight() : 200;
        }

        /** The zoom at which the bounds fill the view less the padding. */
        private float fitZoom(LatLngBounds bounds, int padding) {
            double dx = Math.abs(worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude));
            double dy = Math.abs(worldY(bounds.northeast.latitude) - worldY(bounds.southwest.latitude));
            double scale = Math.min(Math.max(1, width() - 2 * padding) / Math.max(dx, 1e-9), Math.max(1, height() - 2 * padding) / Math.max(dy, 1e-9));
            return (float) Math.max(2, Math.min(21, Math.log(scale / 256) / Math.log(2)));
        }

        private double worldSize() {
            return 256 * Math.pow(2, camera.zoom);
        }

        private static double worldX(double longitude) {
            return (longitude + 180) / 360;
        }

        private static double worldY(double latitude) {
            double sin = Math.sin(Math.toRadians(latitude));
            return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }

        Point toScreen(LatLng p) {
            double size = worldSize();
            return new Point((int) Math.round((worldX(p.longitude) - worldX(camera.target.longitude)) * size + width() / 2.0),
                    (int) Math.round((worldY(p.latitude) - worldY(camera.target.latitude)) * size + height() / 2.0));
        }

        LatLng fromScreen(Point p) {
            double size = worldSize();
            double x = worldX(camera.target.longitude) + (p.x - width() / 2.0) / size;
            double y = worldY(camera.target.latitude) + (p.y - height() / 2.0) / size;
            return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
        }
    }

    @Implements(Marker.class)
    public static class ShadowMarker {
        @RealObject
        private Marker real;
        private ShadowGoogleMap map;
        public LatLng position;
        public float zIndex;
        public float anchorU;
        public float anchorV;
        public boolean visible;
        public String title;
        public String snippet;
        public Bitmap icon;
        private Object tag;

        @Implementation
        protected void remove() {
            map.markers.remove(real);
        }

        @Implementation
        protected LatLng getPosition() {
            return position;
        }

        @Implementation
        protected void setPosition(LatLng position) {
            this.position = position;
        }

        @Implementation
        protected float getZIndex() {
            return zIndex;
        }

        @Implementation
        protected void setZIndex(float zIndex) {
            this.zIndex = zIndex;
        }

        @Implementation
        protected void setIcon(BitmapDescriptor icon) {
            // A descriptor not made by fromBitmap sets the icon to null.
            this.icon = ShadowBitmapDescriptorFactory.BITMAPS.get(icon);
        }

        @Implementation
        protected void setAnchor(float u, float v) {
            anchorU = u;
            anchorV = v;
        }

        @Implementation
        protected boolean isVisible() {
            return visible;
        }

        @Implementation
        protected void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Implementation
        protected String getTitle() {
            return title;
        }

        @Implementation
        protected void setTitle(String title) {
            this.title = title;
        }

        @Implementation
        protected String getSnippet() {
            return snippet;
        }

        @Implementation
        protected void setSnippet(String snippet) {
            this.snippet = snippet;
        }

        @Implementation
        protected Object getTag() {
            return tag;
        }

        @Implementation
        protected void setTag(Object tag) {
            this.tag = tag;
        }

        @Implementation
        public boolean equals(Object other) {
            return other == real;
        }

        @Implementation
        public int hashCode() {
            return System.identityHashCode(real);
        }
    }

    @Implements(Polyline.class)
    public static class ShadowPolyline {
        @RealObject
        private Polyline real;
        private ShadowGoogleMap map;
        public List<LatLng> points;
        public int color;
        public float width;

        @Implementation
        protected void remove() {
            // The real Polyline returns the colour, width and points that were set. Here getColor
            // and getWidth are not shadowed, so they answer 0 from the empty delegate, and
            // setPoints does nothing.
            map.polylines.remove(real);
        }

        @Implementation
        protected List<LatLng> getPoints() {
            return points;
        }

        @Implementation
        protected void setColor(int color) {
            this.color = color;
        }

        @Implementation
        protected void setWidth(float width) {
            this.width = width;
        }

        @Implementation
        public boolean equals(Object other) {
            return other == real;
        }

        @Implementation
        public int hashCode() {
            return System.identityHashCode(real);
        }
    }

    @Implements(Projection.class)
    public static class ShadowProjection {
        private ShadowGoogleMap map;

        @Implementation
        protected Point toScreenLocation(LatLng location) {
            return map.toScreen(location);
        }

        @Implementation
        protected LatLng fromScreenLocation(Point point) {
            return map.fromScreen(point);
        }

        @Implementation
        protected VisibleRegion getVisibleRegion() {
            LatLng nearLeft = map.fromScreen(new Point(0, map.height()));
            LatLng nearRight = map.fromScreen(new Point(map.width(), map.height()));
            LatLng farLeft = map.fromScreen(new Point(0, 0));
            LatLng farRight = map.fromScreen(new Point(map.width(), 0));
            return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
        }
    }

    /** Camera moves as the renderer takes them: a target and zoom, or bounds and padding. */
    @Implements(CameraUpdateFactory.class)
    public static class ShadowCameraUpdateFactory {
        static final Map<CameraUpdate, Object> MOVES = Collections.synchronizedMap(new WeakHashMap<>());

        private static CameraUpdate update(Object move) {
            CameraUpdate update = ReflectionHelpers.callConstructor(CameraUpdate.class,
                    ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(move)));
            MOVES.put(update, move);
            // CameraUpdates built in other ways are not recorded, so moveCamera ignores them.
            return update;
        }

        @Implementation
        protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
            return update(new CameraPosition(target, zoom, 0, 0));
        }

        @Implementation
        protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
            return update(new Object[] {bounds, padding});
        }
    }

    /** Marker icons as the renderer takes them: the bitmap itself. */
    @Implements(BitmapDescriptorFactory.class)
    public static class ShadowBitmapDescriptorFactory {
        static final Map<BitmapDescriptor, Bitmap> BITMAPS = Collections.synchronizedMap(new WeakHashMap<>());

        @Implementation
        protected static BitmapDescriptor fromBitmap(Bitmap bitmap) {
            BitmapDescriptor descriptor = new BitmapDescriptor(ObjectWrapper.wrap(bitmap));
            BITMAPS.put(descriptor, bitmap);
            return descriptor;
        }
    }
}
