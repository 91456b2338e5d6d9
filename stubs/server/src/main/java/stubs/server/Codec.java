// Stand-in for the app's backend server: the byte encodings of the app's protocol (shared/protocol.md §1.10).
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import su.prineno.app.stations.data.ObjMarker;

final class Codec {

    private Codec() { }

    /** Java serialisation of one object (JSER, or SA for a String[]). */
    static byte[] jser(Object obj) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    static byte[] sa(String... str) {
        return jser(str);
    }

    /** Reads one serialised object, allowing only the given class (and String/array parts). */
    static <T> T read(byte[] data, Class<T> type) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "java.lang.String;su.prineno.app.stations.data.ObjPlace;maxdepth=4;!*"));
            Object obj = in.readObject();
            return type.isInstance(obj) ? type.cast(obj) : null;
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            return null;
        }
    }

    static String utf8(ByteBuffer bb) {
        byte[] b = new byte[bb.remaining()];
        bb.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    static byte[] utf8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] ints(int... values) {
        ByteBuffer bb = ByteBuffer.allocate(values.length * 4);
        for (int v : values) bb.putInt(v);
        return bb.array();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (byte[] p : parts) if (p != null) bos.writeBytes(p);
        return bos.toByteArray();
    }

    /** PHONES record; owner is the station id (station phones) or the partner id (partner phones). */
    static byte[] phone(Store.Phone p, int owner) {
        byte[] s = sa(p.number, Integer.toString(p.type));
        return ByteBuffer.allocate(21 + s.length).putInt(21 + s.length).putInt(p.id).putInt(owner)
                .put((byte) 1).putLong(p.created).put(s).array();
    }

    static byte[] phones(List<Store.Phone> list, int owner) {
        if (list.isEmpty()) return null;
        byte[][] parts = new byte[list.size()][];
        for (int i = 0; i < parts.length; i++) parts[i] = phone(list.get(i), owner);
        return concat(parts);
    }

    /** ITEMS record, 25 bytes. */
    static byte[] item(Store.Item it, int station_id) {
        return ByteBuffer.allocate(25).putInt(it.id).putInt(station_id).putInt(it.type).putFloat(it.price)
                .put((byte) 1).putLong(it.created).array();
    }

    static byte[] items(Store.Station s) {
        if (s.items.isEmpty()) return null;
        byte[][] parts = new byte[s.items.size()][];
        for (int i = 0; i < parts.length; i++) parts[i] = item(s.items.get(i), s.id);
        return concat(parts);
    }

    /** ADS record: 41-byte header, then the text. */
    static byte[] ad(Store.Ad ad) {
        byte[] t = utf8(ad.text);
        return ByteBuffer.allocate(41 + t.length).putInt(41 + t.length).putInt(ad.id).putInt(ad.station_id)
                .putLong(ad.start).putLong(ad.end).put(ad.status).putLong(ad.created)
                .putInt(ad.banner == null ? 0 : ad.banner.length).put(t).array();
    }

    static byte[] ads(List<Store.Ad> list) {
        if (list.isEmpty()) return null;
        byte[][] parts = new byte[list.size()][];
        for (int i = 0; i < parts.length; i++) parts[i] = ad(list.get(i));
        return concat(parts);
    }

    /** SCHEDULE record, 64 bytes, or null (around the clock). */
    static byte[] schedule(Store.Station s) {
        if (s.schedule == null) return null;
        ByteBuffer bb = ByteBuffer.allocate(64).putInt(s.schedule.id).putInt(s.id);
        for (int t : s.schedule.days) bb.putInt(t);
        return bb.array();
    }

    /** REVIEWS records. */
    static byte[] reviews(List<Store.Review> list) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (Store.Review r : list) {
            byte[] s = sa(r.name, r.text);
            bos.writeBytes(ByteBuffer.allocate(13 + s.length).putInt(13 + s.length).put(r.rating)
                    .putLong(r.time).put(s).array());
        }
        return bos.toByteArray();
    }

    /** Marker reply: records of i32 length + serialised ObjMarker. */
    static byte[] markers(List<ObjMarker> list) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (ObjMarker m : list) {
            byte[] b = jser(m);
            bos.writeBytes(ints(b.length));
            bos.writeBytes(b);
        }
        return bos.toByteArray();
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dlat = Math.toRadians(lat2 - lat1), dlon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dlat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dlon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
