/*
 * A serializable map-marker record, with static helpers that round-trip it through standard Java
 * object serialization into a byte array and back. ObjToByteA writes one object and returns the
 * stream's bytes. byteAToObj reads one object back and casts it. Both report null input or a
 * stream failure by returning null instead of throwing.
 */
package su.prineno.app.stations.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjMarker implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int partner_id;
    public String name = null;
    public byte type;
    public double latitude = 0, longitude = 0;
    public byte[] ad;

    /**
     * IOException is swallowed and leaves obj_data null, so callers must treat null as failure.
     */
    public static byte[] ObjToByteA(ObjMarker obj_marker) {
        byte[] obj_data = null;

        if (obj_marker != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ObjectOutput out = null;
            try {
                out = new ObjectOutputStream(outputStream);
                out.writeObject(obj_marker);
                out.flush();
                obj_data = outputStream.toByteArray();
            } catch (IOException e) {
            } finally {
                try { outputStream.close();
                } catch (IOException ex) { }
            }
        }
        return obj_data;
    }

    public static ObjMarker byteAToObj(byte[] obj_data){
        if (obj_data == null) return null;
        ObjMarker obj = null;
        ByteArrayInputStream inputStream = new ByteArrayInputStream(obj_data);
        ObjectInput in = null;
        try {
            in = new ObjectInputStream(inputStream);
            // Only IOException and ClassNotFoundException are caught. A stream holding a different
            // class makes this cast throw ClassCastException to the caller.
            obj = (ObjMarker)in.readObject();
        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e){
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ex) { }
        }
        return obj;
    }
}
