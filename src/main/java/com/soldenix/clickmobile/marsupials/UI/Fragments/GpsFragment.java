/*
 * Drives a test screen for location features. onCreateView binds the widgets, activates the shared
 * API from Locations.INSTANCE and builds one listener that logs continuous location updates.
 * onClick then sends each button to one of these actions: a one-shot fix from that API or from
 * LocationProviderManagerApi, opening a map, registering or unregistering updates, a directions
 * request, or a map of stored locations. One-shot results are kept in two LocationUnit fields so
 * the map buttons can reuse them. Unregistering must use the same listener instance that was
 * registered, which both the unregister button and onDestroyView do.
 */
package com.soldenix.clickmobile.marsupials.UI.Fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.soldenix.clickmobile.marsupials.DataGateway.DataGateway;
import com.soldenix.clickmobile.marsupials.ICallback;
import com.soldenix.clickmobile.marsupials.R;
import com.soldenix.clickmobile.marsupials.direction.GoogleMapsDirectionApi;
import com.soldenix.clickmobile.marsupials.direction.IDirection;
import com.soldenix.clickmobile.marsupials.direction.Route;
import com.soldenix.clickmobile.marsupials.location.GpsDisabledException;
import com.soldenix.clickmobile.marsupials.location.ILocationChangeListener;
import com.soldenix.clickmobile.marsupials.location.LocationProviderManagerApi;
import com.soldenix.clickmobile.marsupials.location.LocationUnit;
import com.soldenix.clickmobile.marsupials.location.Locations;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class GpsFragment extends Fragment implements View.OnClickListener {
    EditText mLocUpdatesInterval, mLocUpdatesMinMeters, address;
    /**
     * Last one-shot fix from each source; set on success, reset to null on error, and read later
     * by the matching map button.
     */
    LocationUnit mLocationUnit_GPSL, mLocationUnit_LM;
    TextView mGPSL_Lat, mGPSL_Lon, mLM_Lat, mLM_Lon, route_result;
    WebView mLocationsWebView;
    LinearLayout mLocUpdatesLog;
    ScrollView mScrollView;
    /**
     * Created once per onCreateView and used as the key for both registerUpdates and
     * unregisterUpdates, so both calls must see this same instance.
     */
    ILocationChangeListener mLocUpdatedListener;
    IDirection mDirectionApi;
    TimePicker mTimePicker;
    RadioButton mRoute_departureTimeRB, mRoute_arrivalTimeRB;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must stay.
     */
    public GpsFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_gps, container, false);

        mScrollView = (ScrollView) view.findViewById(R.id.scrollView);


        view.findViewById(R.id.gpsl_get_location).setOnClickListener(this);
        view.findViewById(R.id.lm_get_location).setOnClickListener(this);
        view.findViewById(R.id.lm_map).setOnClickListener(this);
        view.findViewById(R.id.gpsl_map).setOnClickListener(this);
        view.findViewById(R.id.registerLocationUpdates).setOnClickListener(this);
        view.findViewById(R.id.unregisterLocationUpdates).setOnClickListener(this);
        view.findViewById(R.id.clearLocationUpdatesLog).setOnClickListener(this);
        view.findViewById(R.id.load_locations).setOnClickListener(this);
        mLocationsWebView = (WebView) view.findViewById(R.id.maps_webview);

        mLocUpdatesLog = (LinearLayout) view.findViewById(R.id.update_locations_log);
        mLocUpdatesInterval = (EditText) view.findViewById(R.id.loc_updates_interval);
        mLocUpdatesMinMeters = (EditText) view.findViewById(R.id.loc_updates_min_meters);
        mGPSL_Lat = (TextView) view.findViewById(R.id.gpsl_lat);
        mGPSL_Lon = (TextView) view.findViewById(R.id.gpsl_lon);
        mLM_Lat = (TextView) view.findViewById(R.id.lm_lat);
        mLM_Lon = (TextView) view.findViewById(R.id.lm_lon);
        address = (EditText) view.findViewById(R.id.address);
        route_result = (TextView) view.findViewById(R.id.route_result);
        view.findViewById(R.id.route).setOnClickListener(this);
        mRoute_departureTimeRB = (RadioButton) view.findViewById(R.id.departureTimeRB);
        mRoute_arrivalTimeRB = (RadioButton) view.findViewById(R.id.arrivalTimeRB);
        mTimePicker = (TimePicker)view.findViewById(R.id.time);

        // A new directions client per created view; the route button calls it only after a fresh
        // fix has been obtained.
        mDirectionApi = new GoogleMapsDirectionApi();
        try {
            // The callback ignores both outcomes, and a GpsDisabledException is only printed, so
            // the view is still built and returned when GPS is off.
            Locations.INSTANCE.getApi().activate(true, new ICallback<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    // this function will notify u whether gps api activated or not
                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (GpsDisabledException e) {
            e.printStackTrace();
        }

        mLocUpdatedListener = new ILocationChangeListener() {

            // Previous fix seen by this listener; null until the first update, so the first log
            // line carries no distance. A new listener, and so a fresh history, is made each time
            // the view is created.
            LocationUnit last;

            @Override
            public void onLocationChange(LocationUnit newLoc) {
                addLog(newLoc);
            }

            @Override
            public void onGetLocationError(Exception e) {
                addLog(e);
            }

            // Appends a red line such as 14:05:09/message, then scrolls the ScrollView to the
            // bottom so the newest entry stays visible.
            private void addLog(Exception e) {
                TextView t = new TextView(getContext());
                SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
                sdf.applyPattern("HH:mm:ss");
                t.setText(sdf.format(System.currentTimeMillis()) + "/" + e.getMessage());
                t.setTextColor(Color.RED);
                mLocUpdatesLog.addView(t);
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }

            private void addLog(LocationUnit loc) {
                String distMsg = "current location: " + loc;
                if (last != null) { // calculate distance between current and last
                    double R = 6371; // Radius of the earth in km
                    double dLat = Math.toRadians(loc.getLatitude() - last.getLatitude());
                    double dLon = Math.toRadians(loc.getLongitude() - last.getLongitude());
                    // Haversine formula: a adds the squared half-angle sine of the latitude
                    // difference to that of the longitude difference scaled by the cosines of both
                    // latitudes. For two fixes 0.001 degrees of latitude apart at the same
                    // longitude, dLat is about 1.745e-5 rad, c is about the same, and d is 6371 ×
                    // 1.745e-5 ≈ 0.1112 km.
                    double a =
                            Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                                    Math.sin(dLon / 2) * Math.sin(dLon / 2) *
                                            Math.cos(Math.toRadians(last.getLatitude())) * Math.cos(Math.toRadians(loc.getLatitude()));
                    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
                    double d = R * c; // Distance in km

                    // Converts km to meters and prefixes the message, so the example above logs
                    // dis: 111.19m, current location: ...
                    distMsg = "dis: " + String.format("%.2f", d * 1000) + "m, " + distMsg;
                }
                // Stored only after the distance is computed, so the next update measures from
                // this fix.
                last = loc;
                TextView t = new TextView(getContext());
                SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
                sdf.applyPattern("HH:mm:ss");
                t.setText(sdf.format(System.currentTimeMillis()) + "/" + distMsg);
                // Fixes are logged in blue and errors in red, in one list in arrival order.
                t.setTextColor(Color.BLUE);
                mLocUpdatesLog.addView(t);
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        };

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gpsl_get_location:

                // The dialog stays up until one of the callbacks dismisses it; success keeps the
                // fix for the map button, and error clears the fix, shows null labels and toasts
                // the message.
                final ProgressDialog gpsl_dialog = ProgressDialog.show(getContext(), "Get location info by google play services", "please wait...");

                gpsl_dialog.show();
                Locations.INSTANCE.getApi().getLocation(new ILocationChangeListener() {
                    @Override
                    public void onLocationChange(LocationUnit loc) {
                        mLocationUnit_GPSL = loc;
                        mGPSL_Lat.setText("lat: " + loc.getLatitude());
                        mGPSL_Lon.setText("lon: " + loc.getLongitude());
                        gpsl_dialog.dismiss();
                    }

                    @Override
                    public void onGetLocationError(Exception e) {
                        mLocationUnit_GPSL = null;
                        mGPSL_Lat.setText("lat: null");
                        mGPSL_Lon.setText("lon: null");
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        gpsl_dialog.dismiss();
                    }
                });
                break;
            case R.id.lm_get_location:

                final ProgressDialog lm_dialog = ProgressDialog.show(getContext(), "Get location info by location manager gps", "please wait...");
                lm_dialog.show();

                // Same flow as the case above, but through LocationProviderManagerApi, filling the
                // LM field and labels.
                LocationProviderManagerApi.getInstance().getLocation(new ILocationChangeListener() {
                    @Override
                    public void onLocationChange(LocationUnit loc) {
                        mLocationUnit_LM = loc;
                        mLM_Lat.setText("lat: " + loc.getLatitude());
                        mLM_Lon.setText("lon: " + loc.getLongitude());
                        lm_dialog.dismiss();

                    }

                    @Override
                    public void onGetLocationError(Exception e) {
                        mLocationUnit_LM = null;
                        mLM_Lat.setText("lat: null");
                        mLM_Lon.setText("lon: null");
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        lm_dialog.dismiss();

                    }


                });
                break;
            // Each map button reads the fix stored by its matching get-location button; with no
            // successful fix yet, openGoogleMaps returns without doing anything.
            case R.id.lm_map:
                openGoogleMaps(mLocationUnit_LM);
                break;
            case R.id.gpsl_map:
                openGoogleMaps(mLocationUnit_GPSL);
                break;
            case R.id.clearLocationUpdatesLog:
                mLocUpdatesLog.removeAllViews();
                break;
            case R.id.unregisterLocationUpdates:
                // Passes the same listener object that registration used, so its updates stop.
                Locations.INSTANCE.getApi().unregisterUpdates(mLocUpdatedListener);
                break;

            case R.id.registerLocationUpdates:

                long interval;
                int minMeters;
                try {
                // An empty field becomes the sentinel -1. Text that is not an integer throws
                // NumberFormatException, which shows a toast and leaves the switch without
                // registering anything.
                if (mLocUpdatesInterval.getText().toString().isEmpty()) {
                    interval = -1;
                } else {
                    // Parsed as an int and then widened to long, so an interval beyond int range,
                    // e.g. 3000000000, fails parsing instead of being accepted.
                    interval = Integer.valueOf(mLocUpdatesInterval.getText().toString());
                }

                if (mLocUpdatesMinMeters.getText().toString().isEmpty()) {
                    minMeters = -1;
                } else {
                    minMeters = Integer.valueOf(mLocUpdatesMinMeters.getText().toString());
                }
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    break;
                }

                // The default overload is used only when both values are -1. With one field
                // filled, e.g. interval 5000 and empty meters, the call becomes
                // registerUpdates(listener, 5000, -1). A typed -1 counts the same as an empty
                // field.
                if (interval == -1 && minMeters == -1) {
                    Locations.INSTANCE.getApi().registerUpdates(mLocUpdatedListener);
                } else {
                    Locations.INSTANCE.getApi().registerUpdates(mLocUpdatedListener, interval, minMeters);
                }

                break;
            case R.id.route:

                // A fresh fix is fetched first because the route starts at the current location;
                // both error paths write the exception into route_result and dismiss the dialog.
                final ProgressDialog route_dialog = ProgressDialog.show(getContext(), "Executing http request to Google Maps Direction Api ", "please wait...");
                route_dialog.show();
                Locations.INSTANCE.getApi().getLocation(new ILocationChangeListener() {
                    @Override
                    public void onLocationChange(LocationUnit loc) {
                        ICallback<Route> callback = new ICallback<Route>() {
                            @Override
                            public void onSuccess(Route route) {
                                route_result.setText(route.toString());
                                route_dialog.dismiss();

                            }

                            @Override
                            public void onError(Exception e) {
                                route_result.setText("Error: " + e);
                                route_dialog.dismiss();

                            }
                        };

                        // Keeps today's date and the current seconds and milliseconds, replacing
                        // only the hour and minute from the picker; picking 14:30 gives today at
                        // 14:30 plus the current seconds.
                        Calendar time = Calendar.getInstance();
                        time.set(Calendar.HOUR_OF_DAY,mTimePicker.getHour());
                        time.set(Calendar.MINUTE,mTimePicker.getMinute());

                        // Epoch milliseconds divided by 1000 and truncated to whole seconds; this
                        // is the value passed to either route method.
                        long timeInSeconds = time.getTimeInMillis() / 1000;

                        // A checked departure button selects the departure-time call; any other
                        // state, including neither button checked, takes the arrival-time call.
                        if (mRoute_departureTimeRB.isChecked()) {
                            // departure time
                            mDirectionApi.getRouteByDepartureTime(loc, address.getText().toString(), timeInSeconds, callback);
                        } else {
                            // arrival time
                            mDirectionApi.getRouteByDArrivalTime(loc, address.getText().toString(), timeInSeconds, callback);
                        }
                    }

                    @Override
                    public void onGetLocationError(Exception e) {
                        route_result.setText("Error: " + e);
                        route_dialog.dismiss();
                    }
                });

                break;
            case R.id.load_locations:
                DataGateway.getInstance().getLocations(new ICallback<List<LocationUnit>>() {
                    @Override
                    public void onSuccess(List<LocationUnit> locations) {
                        // A null or empty list only shows a toast. This also ensures that
                        // createMapsHtml, which reads the first element, never receives an empty
                        // list.
                        if (locations == null || locations.size() == 0) {
                            Toast.makeText(getContext(), "There are no saved locations", Toast.LENGTH_LONG).show();
                        } else {

                            // JavaScript must be on because the generated page builds the map and
                            // its markers in script.
                            mLocationsWebView.getSettings().setJavaScriptEnabled(true);
                            mLocationsWebView.getSettings().setSupportZoom(true);
                            mLocationsWebView.getSettings().setBuiltInZoomControls(true);
                            // The HTML is passed as a string, so the page is rebuilt from the
                            // loaded list on every press.
                            mLocationsWebView.loadData(createMapsHtml(locations), "text/html; charset=utf-8", "UTF-8");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(getContext(), "Load locations error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

                break;
        }

    }


    private void openGoogleMaps(LocationUnit loc) {
        if (loc == null) {
            return;
        }

        // Locale.ENGLISH forces a dot as the decimal separator, and %f writes six decimals, e.g.
        // geo:51.500000,-0.120000.
        String uri = String.format(Locale.ENGLISH, "geo:%f,%f", loc.getLatitude(), loc.getLongitude());

        // ACTION_VIEW with a geo URI lets whichever installed app handles that scheme show the
        // point.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        startActivity(intent);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops updates when the layout is destroyed, because the listener appends TextViews to
        // the log view of that layout.
        Locations.INSTANCE.getApi().unregisterUpdates(mLocUpdatedListener);
    }


    /**
     * Builds a JavaScript array literal of the locations and embeds it in a page that draws one
     * marker per location. Requires a non-empty list.
     */
    private String createMapsHtml(List<LocationUnit> locs) {
        StringBuilder location_array = new StringBuilder();
        location_array.append("[");

        int index = 0;
        for (LocationUnit loc : locs) {
            // add markers in google maps
            location_array.append("[");
            // Each entry is ['index: i',lat,lon,i+1]. Because index is incremented inside the
            // chain, it equals locs.size() only for the last entry, which then gets no trailing
            // comma. For example, two locations give [['index: 0',lat0,lon0,1],['index:
            // 1',lat1,lon1,2]].
            location_array.append("'index: ").append(index).append("',")
                    .append(loc.getLatitude()).append(",").append(loc.getLongitude()).append(",").append(++index).append("]").append(index == locs.size() ? "" : ",");
        }
        location_array.append("]");

        // The map is centered on the first location at zoom 10; this is the read that needs the
        // caller's empty-list check.
        LocationUnit start = locs.get(0);
        // The script places a marker for each entry using elements 1 and 2 as latitude and
        // longitude. Clicking a marker opens one shared info window showing element 0, the index
        // label.
        return "<!DOCTYPE html>\n" +
                "<html> \n" +
                "<head> \n" +
                "  <meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" /> \n" +
                "  <title>Google Maps Multiple Markers</title> \n" +
                "  <script src=\"https://maps.google.com/maps/api/js?sensor=false\" \n" +
                "          type=\"text/javascript\"></script>\n" +
                "</head> \n" +
                "<body>\n" +
                "  <div id=\"map\" style=\"width: 400px; height: 400px;\"></div>\n" +
                "\n" +
                "  <script type=\"text/javascript\">\n" +
                "    var locations = " + location_array.toString() + ";\n" +
                "    var map = new google.maps.Map(document.getElementById('map'), {\n" +
                "      zoom: 10,\n" +
                "      center: new google.maps.LatLng(" + start.getLatitude() + ", " + start.getLongitude() + "),\n" +
                "      mapTypeId: google.maps.MapTypeId.ROADMAP\n" +
                "    });\n" +
                "\n" +
                "    var infowindow = new google.maps.InfoWindow();\n" +
                "\n" +
                "    var marker, i;\n" +
                "\n" +
                "    for (i = 0; i < locations.length; i++) {  \n" +
                "      marker = new google.maps.Marker({\n" +
                "        position: new google.maps.LatLng(locations[i][1], locations[i][2]),\n" +
                "        map: map\n" +
                "      });\n" +
                "\n" +
                "      google.maps.event.addListener(marker, 'click', (function(marker, i) {\n" +
                "        return function() {\n" +
                "          infowindow.setContent(locations[i][0]);\n" +
                "          infowindow.open(map, marker);\n" +
                "        }\n" +
                "      })(marker, i));\n" +
                "    }\n" +
                "  </script>\n" +
                "</body>\n" +
                "</html>";
    }
}
