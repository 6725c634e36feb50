/*
 * Wraps an AMap MapView in an inflated layout with zoom-out and zoom-in buttons and a percentage
 * label, and draws on it a position marker, one safe zone (a circle or a polygon) and route lines.
 * updateMark, drawSafeZone and clearSafezone each clear the whole map and redraw from the shared
 * markerOptions and the remembered zone options, so the zone drawn last comes back whenever the
 * marker moves. The host activity forwards its lifecycle through the onActivity methods and calls
 * onActivityDestroy last, because it nulls every field the other methods use. The view also acts
 * as the info window adapter for the marker.
 */
package com.fenvoro.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.jalravik.android.R;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.utils.ImgUtils;

import java.util.List;

public class MyMapZoomBar extends RelativeLayout implements AMap.InfoWindowAdapter{
	
	private Context mContext;
	private TextView tv_zoominfo;
	private ImageView btn_zoomin;
	private ImageView btn_zoomout;
	
	private MapView mapView;
	private AMap aMap; 
	private MarkerOptions markerOptions;
	private PolygonOptions polygonSafezone;
	private CircleOptions circleSafezone;
	
	public MyMapZoomBar(Context context)
	{
		super(context);
		mContext = context;
		init();
	}
	
	
	public MyMapZoomBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		init();
	}
	
	
	private void init()
	{
		View mapzoombar = LayoutInflater.from(mContext).inflate(R.layout.mapzoombar, this, true);
		
		this.tv_zoominfo = (TextView) mapzoombar.findViewById(R.id.tv_zoominfo);
		this.btn_zoomin = (ImageView) mapzoombar.findViewById(R.id.btn_zoomin);
		this.btn_zoomout = (ImageView) mapzoombar.findViewById(R.id.btn_zoomout);
		this.mapView = (MapView) mapzoombar.findViewById(R.id.map);
		
	    initMap();
	    
	    if(aMap != null){
	    	// The starting zoom and its label are set together, with the label text fixed rather
	    	// than computed from the zoom range.
	    	aMap.animateCamera(CameraUpdateFactory.zoomTo(17.45F));
	        tv_zoominfo.setText(String.format("%2.0f%%",85.0F));
	        }
		
	    btn_zoomout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(aMap != null){
					
					// Each press steps down by 0.85 zoom levels; if that would reach or pass the
					// minimum, the camera snaps to the minimum and the label shows 0%.
					if(aMap.getCameraPosition().zoom - 0.8500000000000001  > aMap.getMinZoomLevel()){
						float zoom = (float) (aMap.getCameraPosition().zoom - 0.8500000000000001 );
						aMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
						// The label is where the new zoom lies between min and max; with min 3,
						// max 19 and new zoom 15, (15-3)/(19-3) = 0.75 gives "75%".
						float zoomrate =  (zoom - aMap.getMinZoomLevel()) / (aMap.getMaxZoomLevel() - aMap.getMinZoomLevel());
						tv_zoominfo.setText(String.format("%2.0f%%", zoomrate * 100));
					}else{
						aMap.animateCamera(CameraUpdateFactory.zoomTo(aMap.getMinZoomLevel()));
						tv_zoominfo.setText("0%");
					}
				}
			}
	    });
	    
	    btn_zoomin.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if(aMap != null){
					// Mirror of zoom-out: a step of 0.85 up, snapping to the maximum and 100% when
					// the step would reach or pass it.
					if(aMap.getCameraPosition().zoom + 0.8500000000000001 < aMap.getMaxZoomLevel()){
						float zoom = (float)(aMap.getCameraPosition().zoom + 0.8500000000000001);
						aMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
						float zoomrate =   (zoom - aMap.getMinZoomLevel()) / (aMap.getMaxZoomLevel() - aMap.getMinZoomLevel());
						tv_zoominfo.setText(String.format("%2.0f%%", zoomrate * 100));
					}else{
						aMap.animateCamera(CameraUpdateFactory.zoomTo(aMap.getMaxZoomLevel()));
						tv_zoominfo.setText("100%");
					}
				}
			}
	    });
	}
	
	private void initMap() {
	    
	    // The guard keeps setup to one run; the single markerOptions built here is reused by every
	    // redraw, and updateMark overwrites its position.
	    if (aMap == null) {
	      aMap = mapView.getMap();
	      aMap.getUiSettings().setZoomControlsEnabled(false);
	      aMap.setInfoWindowAdapter(this);
	      
	      // The anchor centres the icon on the point, and the empty title still lets
	      // showInfoWindow open the custom window.
	      markerOptions = new MarkerOptions()
		  	      .anchor(0.5f,0.5f)
		  	      .period(50)
		  	      .title("")
		  	      .icon(BitmapDescriptorFactory.fromResource(R.drawable.green_dot));
	    }
	  }
	
	
	public void updateMark(LatLng latlng)
	{
		// A null position leaves the map and label as they were.
		if(latlng == null){
			return;
		}
		// clear also removes the zone and any routes; the zone is re-added below from its stored
		// options, but routes are lost.
		aMap.clear();
		// The camera jumps without animation to zoom 17.45 with a 30 degree tilt and north up, so
		// the label is reset to the same 85% used at start.
		aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(latlng,17.45f,30,0)));
		 tv_zoominfo.setText("85%");
		 markerOptions.position(latlng);
		 
		 // Showing the info window calls getInfoWindow below to build its view.
		 aMap.addMarker(this.markerOptions).showInfoWindow();
		 if(circleSafezone != null){
			 aMap.addCircle(circleSafezone);
		 }
		 if(this.polygonSafezone != null){
			 aMap.addPolygon(polygonSafezone);
		 }
	}
	public void onActivityCreate(Bundle savedInstanceState){
	    // The MapView has to receive each activity lifecycle call from these forwarding methods.
	    mapView.onCreate(savedInstanceState);
	  }
	
	public void onActivityResume() {
	    mapView.onResume();
	  }
	
	public void onActivityPause() {
	     mapView.onPause();
	  }

	public void onActivitySaveInstanceState(Bundle outState)
	{
	     mapView.onSaveInstanceState(outState);
	}
	 
	public void onActivityDestroy()
	{
		// After this every field is null, so no other method may be called on this view.
		mapView.onDestroy();
		mapView = null;
		aMap = null;
		tv_zoominfo = null;
		btn_zoomin = null;
		btn_zoomout = null;
		markerOptions = null;
		polygonSafezone = null;
		circleSafezone = null;
		
		mContext = null;
	}
	
	public void drawSafeZone(double latitude,double longitude,int radius)
	{
		// Clearing drops any route and polygon, and the stored polygon is forgotten too.
		aMap.clear();
		
		LatLng latlng = new LatLng(latitude,longitude);
		// Only the zone drawn last is kept for updateMark.
		polygonSafezone = null;
		circleSafezone = new CircleOptions().center(latlng).radius(radius).fillColor(Color.argb(200,209, 223, 239)).strokeColor(Color.argb(200, 113, 16, 52)).strokeWidth(3);
		aMap.addCircle(circleSafezone);
		// A centre marker with its own icon is drawn first, then the position marker on top if one
		// exists.
		aMap.addMarker(new MarkerOptions().
				position(latlng).
				icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_safezone)));
		if(markerOptions != null){
			 aMap.addMarker(markerOptions);
		 }
	}
	
	/**
	 * The string is read as vertices "lat,lng" separated by ";"; fewer than three vertices leaves
	 * only the position marker and no zone.
	 */
	public void drawSafeZone(String polygon)
	{
		if(polygon == null || polygon.length() == 0){
			return;
		}
		
		aMap.clear();
		// Only the zone drawn last is kept for updateMark; a polygon that does not parse keeps none.
		circleSafezone = null;
		polygonSafezone = null;
		
		// The marker is re-added before parsing so that every early return below still leaves it
		// on the map.
		if(markerOptions != null){
			 aMap.addMarker(markerOptions);
		 }
		
		String path[] = polygon.split(";");
		
		if(path.length < 3){
			return;
		}
		
		polygonSafezone = new PolygonOptions().
									   fillColor(Color.argb(200, 209, 223, 239)).
									   strokeColor(Color.argb(200, 113, 16, 52)).
									   strokeWidth(3);
		
		for(int i=0;i<path.length;i++)
		{	
			 // The first unparsable vertex, or one without a comma, stops the drawing.
			 try {
				double latitude = Double.parseDouble(path[i].split(",")[0]);
				double longitude = Double.parseDouble(path[i].split(",")[1]);
				
				polygonSafezone.add(new LatLng(latitude, longitude));
				
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				polygonSafezone = null;
				return;
			}
		}
		
		// 重复添加第一个顶点，闭合多边形
		try {
			double latitude = Double.parseDouble(path[0].split(",")[0]);
			double longitude = Double.parseDouble(path[0].split(",")[1]);
			
			polygonSafezone.add(new LatLng(latitude, longitude));
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}
	
		
		
		// polygonSafezone stays stored, so updateMark redraws this polygon after the next clear.
		aMap.addPolygon(polygonSafezone);
		
	}
	
	public void clearSafezone()
	{
		aMap.clear();
		// Forgotten too, so updateMark does not draw the cleared zone again.
		circleSafezone = null;
		polygonSafezone = null;
		
		if(markerOptions != null){
			 aMap.addMarker(markerOptions);
		 }
	}
	
	
	/**
	 * Nothing is cleared, so the route is drawn over whatever is on the map and disappears at the
	 * next clear.
	 */
	public void drawRoute(List<LatLng> latlngs)
	{
		 if(latlngs == null || latlngs.size() == 0){
			 return;
		 }
		 
		 PolylineOptions polylineOptions = new PolylineOptions().width(5).color(Color.argb(100, 129, 201, 248));
		 
		 for(LatLng latlng : latlngs){
			 polylineOptions.add(latlng);
		 }
		 
		 aMap.addPolyline(polylineOptions);
	}
	
	 /**
	   * 设置地图的点击事件
	   * 
	   * @param mapClickListener
	   */
	  public void setMapOnClickListener(AMap.OnMapClickListener mapClickListener) {
	    // Replaces any listener set before; aMap is required, so this is only valid before
	    // onActivityDestroy.
	    aMap.setOnMapClickListener(mapClickListener);
	  }
	  
	  @Override
	  public View getInfoContents(Marker marker) {
			return null;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			
			// A fresh view is inflated on each call; if no portrait image is stored under the key
			// from MyApp, the layout's own image stays.
			View infoWindow = LayoutInflater.from(mContext).inflate(R.layout.custom_info_window, null, false);
			
			Bitmap bitmap = ImgUtils.getLocalImage("portrait",MyApp.getInstance().getTsn());
			
			if(bitmap != null){
				ImageView img_headimg = (ImageView) infoWindow.findViewById(R.id.img_headimg);
				img_headimg.setImageBitmap(bitmap);
			}
			return infoWindow;
		}
}
