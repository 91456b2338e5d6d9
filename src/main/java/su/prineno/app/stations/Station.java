/*
 * Holds one station's map point, identity, type, rating, specification and contact text. The
 * point, ids, type, rating and specification are fixed at construction, while name, address,
 * phones and ad stay mutable. The full constructor fills the text fields from its varargs by
 * position; the short one leaves them null and uses a rating of -1 and a specification of 0.
 * toString lays out every field except ad as aligned label and value lines.
 */
package su.prineno.app.stations;

import com.google.android.gms.maps.model.LatLng;

public class Station {

    public final static byte
            STATION_fuel = 1,
            STATION_repair = 2,
            STATION_wash = 3,
            STATION_tire = 4
            ;

    public final int
            id,
            partner_id
            ;

    public final LatLng
            point
            ;

    public String
            name,
            address,
            phone1,
            phone2,
            phone3
            ;

    public final byte
            type,
            rating
            ;

    final long
            specification
            ;

    public byte[]
            ad
            ;

    /**
     * values are read by position as name, address, phone1, phone2 and phone3; missing ones become
     * null and extras are ignored. For example, ("North", "Main St") gives name North, address
     * Main St and no phones, and ad is never set here, so it stays null.
     */
    public Station(int id, int partner_id, byte type, double latitude, double longitude, long spec, byte rating, String... values) {
        this.id = id;
        this.partner_id = partner_id;
        this.point = new LatLng(latitude, longitude);
        this.type = type;
        this.specification = spec;
        this.rating = rating;

        // An explicit null array takes the else branch, while passing no values gives an empty
        // array; both leave every text field null.
        if(values != null) {
            name = values.length > 0 ? values[0] : null;
            address = values.length > 1 ? values[1] : null;
            phone1 = values.length > 2 ? values[2] : null;
            phone2 = values.length > 3 ? values[3] : null;
            phone3 = values.length > 4 ? values[4] : null;
        } else {
            name = null;
            address = null;
            phone1 = null;
            phone2 = null;
            phone3 = null;
            ad = null;
        }
    }

    /**
     * Short form with no details: specification 0, rating -1, and all text fields and ad null.
     */
    public Station(int id, int partner_id, byte type, double latitude, double longitude) {
        this.id = id;
        this.partner_id = partner_id;
        this.point = new LatLng(latitude, longitude);
        this.type = type;

        specification = 0;
        rating = -1;

        name = null;
        address = null;
        phone1 = null;
        phone2 = null;
        phone3 = null;
        ad = null;
    }

    @Override
    public String toString() {

        return new StringBuilder()
                .append('\n').append("______________| Station: ").append('\n')
                .append("id            | ").append(id).append('\n')
                .append("partner_id    | ").append(partner_id).append('\n')
                .append("type          | ").append(type).append('\n')
                .append("name          | ").append(name).append('\n')
                .append("latitude      | ").append(point.latitude).append('\n')
                .append("longitude     | ").append(point.longitude).append('\n')
                .append("address       | ").append(address).append('\n')
                .append("phone1        | ").append(phone1).append('\n')
                .append("phone2        | ").append(phone2).append('\n')
                .append("phone3        | ").append(phone3).append('\n')
                .append("specification | ").append(specification).append('\n')
                .append("rating        | ").append(rating).append('\n')
                .toString();
    }
}
