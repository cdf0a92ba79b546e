/*
 * Holds a center Location and a radius in meters. isInCircle compares Location.distanceTo with the
 * radius using a strict less-than, so a point exactly on the edge counts as outside.
 */
package org.valdelor.Models;

import android.location.Location;

public class Circle {
	private Location loc = new Location("");
	private Double radius;
	
	public Circle(Double lat, Double lon, Double meters) {
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		radius = meters;
	}
	
	public boolean isInCircle(Location loc) {
		return loc.distanceTo(this.loc) < radius;
	}
	
	public boolean isLargerThan(Circle c) {
		return radius > c.radius;
	}
	
	public Double getRadius() {
		return radius;
	}

	public Location getCenter() {
		return loc;
	}
	
	public String toString() {
		return "Circle [" + this.loc.toString() + ", r =" + radius + "]";
	}
}
