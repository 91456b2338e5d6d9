/*
 * A serializable partner record holding contact details and an array of ObjStation entries, with a
 * toString that prints them as a fixed-width text table.
 */
package su.prineno.app.stations.data;

import java.io.Serializable;

public class ObjPartner implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String title;
    public String address;
    public byte[] phones;
    public String email;

    public ObjStation[] list;

    public ObjPartner() { }

    @Override
    public String toString() {
        // Prints only id, title, address and email; phones and list are left out, and null strings
        // appear as "null".
        StringBuilder out = new StringBuilder();
        out.append("______________| ").append('\n');
        out.append("id            | ").append(id).append('\n');
        out.append("title         | ").append(title).append('\n');
        out.append("address       | ").append(address).append('\n');
        out.append("email         | ").append(email).append('\n');
        return out.toString();
    }
}
