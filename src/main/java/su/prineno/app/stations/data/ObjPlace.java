/*
 * A serializable place record, with a labelled multi-line toString for inspection and a static
 * copy that builds a new instance from an existing one field by field.
 */
package su.prineno.app.stations.data;

import java.io.Serializable;

public class ObjPlace implements Serializable {
    private static final long serialVersionUID = 1L;

    public int db_id;
    public String place_id;
    public String name;
    public double latitude, longitude;
    /**
     * Held as a float here, whereas ObjStation keeps its rating in a byte.
     */
    public float rating;
    public String address;
    public String phone;
    public byte type;

    public ObjPlace() { }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("db_id     | ").append(db_id).append('\n');
        out.append("place_id  | ").append(place_id).append('\n');
        out.append("name      | ").append(name).append('\n');
        out.append("address   | ").append(address).append('\n');
        out.append("latitude  | ").append(latitude).append('\n');
        out.append("longitude | ").append(longitude).append('\n');
        out.append("rating    | ").append(rating).append('\n');
        out.append("phone     | ").append(phone).append('\n');
        out.append("type      | ").append(type).append('\n');
        return out.toString();
    }

    /**
     * Copies every field except db_id, which stays 0 in the result, and a null argument yields
     * null. String fields share references with the source rather than new strings.
     */
    public static ObjPlace copy(ObjPlace obj_place) {
        if (obj_place == null) return null;

        ObjPlace new_place = new ObjPlace();
        new_place.place_id = obj_place.place_id;
        new_place.name = obj_place.name;
        new_place.latitude = obj_place.latitude;
        new_place.longitude = obj_place.longitude;
        new_place.rating = obj_place.rating;
        new_place.phone = obj_place.phone;
        new_place.address = obj_place.address;
        new_place.type = obj_place.type;

        return new_place;
    }
}
