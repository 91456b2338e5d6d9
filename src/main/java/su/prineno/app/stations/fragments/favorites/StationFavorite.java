/*
 * Extends Station with a datetime value that is fixed at construction, and its toString appends
 * that value as one extra labeled line after the Station text.
 */
package su.prineno.app.stations.fragments.favorites;

import su.prineno.app.stations.Station;

public class StationFavorite extends Station {
	
	public final long datetime;
	
	public StationFavorite(int id, int partner_id, byte type, double latitude, double longitude,
			long spec, byte rating, long datetime, String... str) {
		super(id, partner_id, type, latitude, longitude, spec, rating, str);
		this.datetime = datetime;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(super.toString())
		.append("\ndatetime       | ").append(datetime).append("\n")
		.toString();
	}

}
