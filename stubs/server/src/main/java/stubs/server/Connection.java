// Stand-in for the app's backend server: one app connection - handshake, frames and every stage the app sends.
package stubs.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import su.prineno.app.stations.data.ObjMarker;
import su.prineno.app.stations.data.ObjPlace;

class Connection implements Runnable {

    /** An error reply: stage -N with this MessageCode code. */
    static class Fail extends Exception {
        final short code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = (short) code;
        }
    }

    /** A stage-33 registration waiting for its stage-34 code. */
    private static class Pending {
        byte type;
        String account, secret, code;
        int attempts;
    }

    private static final SecureRandom random = new SecureRandom();
    private static final int AD_LIMIT = 5, PHONE_LIMIT = 5, STATION_LIMIT = 20, IMAGE_LIMIT = 2000000;

    private final StationServer server;
    private final Store store;
    private final Socket socket;
    private DataOutputStream out;
    private SecretKeySpec aes;
    private Store.Partner partner;
    private Pending pending;

    Connection(StationServer server, Socket socket) {
        this.server = server;
        this.store = server.store();
        this.socket = socket;
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            s.setSoTimeout(120000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            handshake(in);
            while (true) {
                int len = in.readInt();
                if (len == 0) { // heartbeat: answered, so the app's 40 s read timeout does not fire
                    synchronized (out) {
                        out.writeInt(0);
                        out.flush();
                    }
                    continue;
                }
                if (len < 2) break;
                byte[] body = new byte[len];
                in.readFully(body);
                handle(ByteBuffer.wrap(body).getShort(), Arrays.copyOfRange(body, 2, len));
            }
        } catch (IOException | GeneralSecurityException | RuntimeException ignored) {
        } finally {
            server.sockets.remove(socket);
        }
    }

    private void handshake(DataInputStream in) throws IOException, GeneralSecurityException {
        int version = in.readInt();
        if (version < store.apk_version) { // the server has a newer APK: code 162, and the session ends
            out.writeShort(162);
            out.flush();
            throw new IOException("old APK " + version);
        }
        byte[] key = server.keys.getPublic().getEncoded();
        out.writeShort(0);
        out.writeInt(key.length);
        out.write(key);
        out.flush();
        // The app's heartbeat (an int 0) may slip in before or after its version code.
        int block = (((RSAKey) server.keys.getPublic()).getModulus().bitLength() + 7) / 8;
        int len = in.readInt();
        while (len == 0 || len != block && version == 0 && (version = len) != 0) len = in.readInt();
        byte[] wrapped = new byte[len];
        in.readFully(wrapped);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.keys.getPrivate());
        byte[] plain = rsa.doFinal(wrapped);
        aes = new SecretKeySpec(plain.length == 16 ? plain
                : Base64.getDecoder().decode(new String(plain, StandardCharsets.UTF_8).trim()), "AES");
    }

    private void send(int stage, byte[] payload) throws IOException {
        synchronized (out) {
            out.writeInt(payload.length + 2);
            out.writeShort(stage);
            out.write(payload);
            out.flush();
        }
    }

    private void handle(int stage, byte[] data) throws IOException {
        byte[] reply;
        try {
            if (stage == 5 || stage == 6 || stage == 33 || stage == 34) {
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, aes);
                data = c.doFinal(data);
            }
            synchronized (store) {
                reply = answer(stage, data, ByteBuffer.wrap(data), System.currentTimeMillis());
            }
        } catch (Fail f) {
            send(-stage, ByteBuffer.allocate(2).putShort(f.code).array());
            return;
        } catch (GeneralSecurityException | RuntimeException e) {
            if (!(e instanceof BufferUnderflowException)) System.out.println("server: stage " + stage + ": " + e);
            send(-stage, ByteBuffer.allocate(2).putShort((short) 103).array());
            return;
        }
        if (stage == 34) {
            send(34, new byte[0]);
            stage = 6;
        }
        if (reply != null) send(stage, reply);
    }

    private Store.Partner me() throws Fail {
        if (partner == null) throw new Fail(112);
        return partner;
    }

    /** A station of the logged-in partner. */
    private Store.Station own(int id) throws Fail {
        Store.Station s = store.station(id);
        if (s == null || s.partner_id != me().id) throw new Fail(121);
        return s;
    }

    private static String[] sa(byte[] data, int n) throws Fail {
        String[] a = Codec.read(data, String[].class);
        if (a == null || a.length != n) throw new Fail(103);
        for (String s : a) if (s == null) throw new Fail(103);
        return a;
    }

    private static boolean email(String s) {
        return s != null && s.length() >= 5 && s.length() <= 50 && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String phoneNumber(String number, int type) throws Fail {
        if (number.length() < 5 || number.length() > 15 || !number.matches("[0-9+]*")) throw new Fail(116);
        if (type < 0 || type > 5) throw new Fail(117);
        return number;
    }

    /** A new phone from a request's type and number. */
    private Store.Phone newPhone(ByteBuffer bb, long now) throws Fail {
        Store.Phone ph = new Store.Phone();
        ph.type = bb.getInt();
        ph.number = phoneNumber(Codec.utf8(bb), ph.type);
        ph.id = store.nextId();
        ph.created = now;
        return ph;
    }

    /** Valid item types per station type: fuel 1-8, repair 14-16, wash 9-13, tyres none. */
    private static void itemType(Store.Station s, int type) throws Fail {
        boolean ok = s.type == 1 ? type >= 1 && type <= 8 : s.type == 2 ? type >= 14 && type <= 16
                : s.type == 3 && type >= 9 && type <= 13;
        if (!ok) throw new Fail(131);
    }

    private static Store.Item item(Store.Station s, int id) {
        for (Store.Item it : s.items) if (it.id == id) return it;
        return null;
    }

    private static Store.Phone phone(List<Store.Phone> list, int id) {
        for (Store.Phone p : list) if (p.id == id) return p;
        return null;
    }

    private static Store.Ad ad(Store.Station s, int id) {
        for (Store.Ad a : s.ads) if (a.id == id) return a;
        return null;
    }

    private Store.Ad ad(int id) {
        for (Store.Station s : store.stations) {
            Store.Ad a = ad(s, id);
            if (a != null) return a;
        }
        return null;
    }

    private byte[] image(byte[] data) throws Fail {
        if (data.length < 16) throw new Fail(115);
        if (data.length > IMAGE_LIMIT) throw new Fail(114);
        return data;
    }

    /** Partner whose login is (type, account), e-mail accounts compared without case. */
    private Store.Partner account(byte type, String account) {
        for (Store.Partner p : store.partners)
            if (p.login_type == type && (type == 1 ? p.account.equalsIgnoreCase(account) : p.account.equals(account)))
                return p;
        return null;
    }

    /** Whether another partner than the given one has this e-mail (as contact or login). */
    private boolean emailTaken(String mail, Store.Partner self) {
        for (Store.Partner p : store.partners)
            if (p != self && (mail.equalsIgnoreCase(p.email) || p.login_type == 1 && p.account.equalsIgnoreCase(mail)))
                return true;
        return false;
    }

    /** Refuses a registration whose account (or e-mail) is already a partner's. */
    private void refuseTaken(byte type, String account) throws Fail {
        if (type == 1 ? emailTaken(account, null) : account(type, account) != null) throw new Fail(145);
    }

    /** Checks a stage-6/33 login triple; returns the login type. */
    private static byte loginType(String[] a) throws Fail {
        byte type;
        try {
            type = Byte.parseByte(a[0]);
        } catch (NumberFormatException e) {
            throw new Fail(103);
        }
        if (type < 1 || type > 4 || a[1].isEmpty()) throw new Fail(103);
        if (type > 1 && a[2].isEmpty()) throw new Fail(type == 2 ? 150 : type == 3 ? 151 : 152);
        return type;
    }

    private byte[] markerReply(List<ObjMarker> list) throws Fail {
        if (list.isEmpty()) throw new Fail(104);
        return Codec.markers(list);
    }

    private byte[] answer(int stage, byte[] data, ByteBuffer bb, long now) throws Fail {
        switch (stage) {
            case 1: { // lat, lon, specification, dist: active stations
                double lat = bb.getDouble(), lon = bb.getDouble();
                long spec = bb.getLong();
                int dist = bb.getInt();
                List<ObjMarker> list = new ArrayList<>();
                for (Store.Station s : store.stations)
                    if (s.status == 1 && (s.specification & spec) == spec
                            && Codec.distance(lat, lon, s.latitude, s.longitude) <= dist)
                        list.add(store.marker(s, now));
                return markerReply(list);
            }
            case 36: { // the same request: places from stage 100 (they carry no specification)
                double lat = bb.getDouble(), lon = bb.getDouble();
                long spec = bb.getLong();
                int dist = bb.getInt();
                List<ObjMarker> list = new ArrayList<>();
                if (spec == 0)
                    for (ObjPlace p : store.places)
                        if (Codec.distance(lat, lon, p.latitude, p.longitude) <= dist) list.add(store.marker(p));
                return markerReply(list);
            }
            case 37: { // lat, lon, width of the visible map in metres
                // The app asks again only when the camera leaves the request's tile (up to 2 widths across),
                // and its view reaches half a width (and half a height, at most a width) beyond the camera:
                // everything within 4 widths can come on screen before then.
                double lat = bb.getDouble(), lon = bb.getDouble(), width = 4 * bb.getDouble();
                List<ObjMarker> list = new ArrayList<>();
                for (Store.Station s : store.stations)
                    if (s.status == 1 && Codec.distance(lat, lon, s.latitude, s.longitude) <= width)
                        list.add(store.marker(s, now));
                for (ObjPlace p : store.places)
                    if (Codec.distance(lat, lon, p.latitude, p.longitude) <= width) list.add(store.marker(p));
                return markerReply(list);
            }
            case 2: {
                String[] a = Codec.read(data, String[].class);
                if (a == null) throw new Fail(103);
                store.crash_reports.add(a);
                System.out.println("crash report: " + String.join(" | ", Arrays.copyOf(a, Math.min(4, a.length))));
                return null;
            }
            case 3: { // partner id, station id (a place has partner 0)
                bb.getInt();
                int id = bb.getInt();
                Store.Station s = store.station(id);
                if (s != null && s.status == 1) return Codec.jser(store.obj(s, false, now));
                ObjPlace p = store.place(id);
                if (p == null) throw new Fail(102);
                return Codec.jser(store.obj(p));
            }
            case 4: { // reviews of a station
                int id = bb.getInt();
                if (store.station(id) == null && store.place(id) == null) throw new Fail(102);
                return Codec.concat(Codec.ints(id), Codec.reviews(store.reviews(id)));
            }
            case 5: { // name, text, rating, station id, provider (1 VK, 2 Facebook, 3 Google), user id, token
                String[] a = sa(data, 7);
                if (a[0].trim().length() < 3 || a[0].length() > 45) throw new Fail(109);
                if (a[1].trim().length() < 3 || a[1].length() > 200) throw new Fail(110);
                Store.Review r = new Store.Review();
                try {
                    r.rating = Byte.parseByte(a[2]);
                    r.station_id = Integer.parseInt(a[3]);
                } catch (NumberFormatException e) {
                    throw new Fail(103);
                }
                if (r.rating < 1 || r.rating > 5 || !a[4].matches("[123]") || a[5].isEmpty()) throw new Fail(103);
                if (a[6].isEmpty()) throw new Fail(a[4].equals("1") ? 151 : a[4].equals("2") ? 150 : 152);
                if (store.station(r.station_id) == null && store.place(r.station_id) == null) throw new Fail(102);
                r.name = a[0];
                r.text = a[1];
                r.provider = a[4];
                r.user_id = a[5];
                r.time = now;
                store.reviews.removeIf(o -> o.station_id == r.station_id && a[4].equals(o.provider) && a[5].equals(o.user_id));
                store.reviews.add(r);
                return Codec.ints(r.station_id);
            }
            case 6: { // login: type, account, password or token
                String[] a = sa(data, 3);
                byte type = loginType(a);
                Store.Partner p = account(type, a[1]);
                if (p == null) throw new Fail(112);
                if (type == 1 && !a[2].equals(p.password)) throw new Fail(113);
                partner = p;
                return Codec.jser(store.obj(p, now));
            }
            case 7:
                partner = null;
                return null;
            case 33: { // registration: type, account, password or token; the code goes to the console
                String[] a = sa(data, 3);
                byte type = loginType(a);
                if (type == 1 && !email(a[1])) throw new Fail(143);
                if (type == 1 && (a[2].length() < 5 || a[2].length() > 32 || !a[2].matches("[_A-Za-z0-9\\-!]*")))
                    throw new Fail(144);
                refuseTaken(type, a[1]);
                Pending reg = new Pending();
                reg.type = type;
                reg.account = a[1];
                reg.secret = a[2];
                reg.code = String.format("%06d", random.nextInt(1000000));
                pending = reg;
                store.activation_codes.put(reg.account, reg.code);
                System.out.println("activation code for " + reg.account + ": " + reg.code);
                return new byte[0];
            }
            case 34: { // activation code; on success the partner is logged in with a stage-6 reply
                Pending reg = pending;
                if (reg == null) throw new Fail(146);
                if (!Codec.utf8(bb).trim().equals(reg.code)) {
                    if (++reg.attempts >= 3) {
                        pending = null;
                        throw new Fail(148);
                    }
                    throw new Fail(147);
                }
                pending = null;
                refuseTaken(reg.type, reg.account);
                Store.Partner p = new Store.Partner();
                p.id = store.nextId();
                p.login_type = reg.type;
                p.account = reg.account;
                if (reg.type == 1) {
                    p.password = reg.secret;
                    p.email = reg.account;
                }
                store.partners.add(p);
                partner = p;
                return Codec.jser(store.obj(p, now));
            }
            case 8: {
                Store.Partner p = me();
                p.logo = image(data);
                return Codec.ints(p.id);
            }
            case 9: { // partner phones: 0 delete, 1 create, 2 update
                Store.Partner p = me();
                byte cmd = bb.get();
                if (cmd == 1) {
                    if (p.phones.size() >= PHONE_LIMIT) throw new Fail(142);
                    p.phones.add(newPhone(bb, now));
                } else {
                    Store.Phone ph = phone(p.phones, bb.getInt());
                    if (ph == null) throw new Fail(149);
                    if (cmd == 0) {
                        if (p.phones.size() < 2) throw new Fail(155);
                        p.phones.remove(ph);
                    } else if (cmd == 2) {
                        int type = bb.getInt();
                        ph.number = phoneNumber(Codec.utf8(bb), type);
                        ph.type = type;
                    } else {
                        throw new Fail(103);
                    }
                }
                byte[] list = Codec.phones(p.phones, p.id);
                return list == null ? new byte[0] : list;
            }
            case 10: {
                Store.Partner p = me();
                String title = Codec.utf8(bb).trim();
                if (title.length() < 3 || title.length() > 100) throw new Fail(156);
                p.title = title;
                return Codec.utf8(title);
            }
            case 11: {
                Store.Partner p = me();
                String address = Codec.utf8(bb).trim();
                if (address.isEmpty() || address.length() > 200) throw new Fail(154);
                p.address = address;
                return Codec.utf8(address);
            }
            case 39: {
                Store.Partner p = me();
                String mail = Codec.utf8(bb).trim();
                if (!email(mail)) throw new Fail(166);
                if (emailTaken(mail, p)) throw new Fail(145);
                p.email = mail;
                if (p.login_type == 1) p.account = mail;
                return Codec.utf8(mail);
            }
            case 12: { // station id, type, new status
                Store.Station s = own(bb.getInt());
                bb.get();
                byte status = bb.get() == 0 ? (byte) 0 : (byte) 1;
                if (status == 1 && (s.address == null || s.latitude == 0 && s.longitude == 0)) throw new Fail(118);
                s.status = status;
                return ByteBuffer.allocate(6).putInt(s.id).put(s.type).put(s.status).array();
            }
            case 13: { // new station of a type; the partner account must be complete
                Store.Partner p = me();
                byte type = bb.get();
                if (type < 1 || type > 4) throw new Fail(103);
                if (p.title == null) throw new Fail(156);
                if (p.address == null) throw new Fail(154);
                if (p.email == null) throw new Fail(166);
                if (p.phones.isEmpty()) throw new Fail(149);
                int count = 0;
                for (Store.Station s : store.stations) if (s.partner_id == p.id) count++;
                if (count >= STATION_LIMIT) throw new Fail(138);
                Store.Station s = new Store.Station();
                s.id = store.nextId();
                s.partner_id = p.id;
                s.type = type;
                s.created = now;
                store.stations.add(s);
                return Codec.jser(store.obj(s, true, now));
            }
            case 14: { // station id, type, mode (0 around the clock, 1 schedule)
                Store.Station s = own(bb.getInt());
                bb.get();
                byte mode = bb.get();
                if (mode == 0) {
                    s.schedule = null;
                    return Codec.ints(s.id);
                }
                if (mode != 1) throw new Fail(103);
                if (s.schedule == null) {
                    Store.Schedule sc = new Store.Schedule();
                    sc.id = store.nextId();
                    for (int d = 0; d < 14; d += 2) {
                        sc.days[d] = 8 * 3600000;
                        sc.days[d + 1] = 20 * 3600000;
                    }
                    s.schedule = sc;
                }
                return Codec.schedule(s);
            }
            case 15: { // station id, schedule id, weekday 1-7, start, end
                Store.Station s = own(bb.getInt());
                if (s.schedule == null || s.schedule.id != bb.getInt()) throw new Fail(136);
                int day = bb.get(), start = bb.getInt(), end = bb.getInt();
                if (day < 1 || day > 7 || start < 0 || end > Store.DAY || start > end
                        || start == end && start != 0) throw new Fail(124);
                s.schedule.days[(day - 1) * 2] = start;
                s.schedule.days[(day - 1) * 2 + 1] = end;
                return Codec.schedule(s);
            }
            case 16: { // station id, lat, lon, address
                Store.Station s = own(bb.getInt());
                double lat = bb.getDouble(), lon = bb.getDouble();
                String address = Codec.utf8(bb).trim();
                if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || lat == 0 && lon == 0) throw new Fail(140);
                if (address.isEmpty()) throw new Fail(118);
                s.latitude = lat;
                s.longitude = lon;
                s.address = address;
                return Codec.concat(Codec.ints(s.id), Codec.utf8(address));
            }
            case 17: {
                Store.Station s = own(bb.getInt());
                String name = Codec.utf8(bb).trim();
                if (name.length() < 3 || name.length() > 100) throw new Fail(141);
                s.name = name;
                return Codec.concat(Codec.ints(s.id), Codec.utf8(name));
            }
            case 18: {
                Store.Station s = own(bb.getInt());
                s.specification = bb.getLong();
                return ByteBuffer.allocate(12).putInt(s.id).putLong(s.specification).array();
            }
            case 19: { // station id, ad id, banner image
                Store.Station s = own(bb.getInt());
                Store.Ad a = ad(s, bb.getInt());
                if (a == null) throw new Fail(103);
                byte[] banner = new byte[bb.remaining()];
                bb.get(banner);
                a.banner = image(banner);
                return Codec.ints(s.id, a.id, a.banner.length);
            }
            case 20: { // station id, ad id, text (empty clears it)
                Store.Station s = own(bb.getInt());
                Store.Ad a = ad(s, bb.getInt());
                if (a == null) throw new Fail(122);
                String text = Codec.utf8(bb);
                if (text.length() > 500) throw new Fail(123);
                if (text.isEmpty() && a.banner == null) throw new Fail(158);
                a.text = text.isEmpty() ? null : text;
                return Codec.concat(Codec.ints(s.id, a.id), Codec.utf8(a.text));
            }
            case 21: { // station id, ad id, start, end
                Store.Station s = own(bb.getInt());
                Store.Ad a = ad(s, bb.getInt());
                if (a == null) throw new Fail(125);
                long start = bb.getLong(), end = bb.getLong();
                if (start <= 0 || end < start) throw new Fail(157);
                a.start = start;
                a.end = end;
                return ByteBuffer.allocate(24).putInt(s.id).putInt(a.id).putLong(start).putLong(end).array();
            }
            case 22: { // station id, type, start, end, banner, text
                Store.Station s = own(bb.getInt());
                bb.get();
                Store.Ad a = new Store.Ad();
                a.start = bb.getLong();
                a.end = bb.getLong();
                byte[] banner = new byte[bb.getInt()];
                bb.get(banner);
                byte[] text = new byte[bb.getInt()];
                bb.get(text);
                if (a.start <= 0 || a.end < a.start) throw new Fail(157);
                if (banner.length == 0 && text.length == 0) throw new Fail(158);
                if (text.length > 2000) throw new Fail(123);
                if (s.ads.size() >= AD_LIMIT) throw new Fail(139);
                a.banner = banner.length == 0 ? null : image(banner);
                a.text = text.length == 0 ? null : new String(text, StandardCharsets.UTF_8);
                a.id = store.nextId();
                a.station_id = s.id;
                a.status = 1;
                a.created = now;
                s.ads.add(a);
                return Codec.ad(a);
            }
            case 23: {
                Store.Station s = own(bb.getInt());
                Store.Ad a = ad(s, bb.getInt());
                if (a == null) throw new Fail(126);
                s.ads.remove(a);
                return Codec.ints(s.id, a.id);
            }
            case 24: {
                Store.Station s = own(bb.getInt());
                Store.Ad a = ad(s, bb.getInt());
                if (a == null) throw new Fail(127);
                a.status = bb.get() == 0 ? (byte) 0 : (byte) 1;
                return ByteBuffer.allocate(9).putInt(s.id).putInt(a.id).put(a.status).array();
            }
            case 25: { // request: station id, item id, old type, new type, price; reply: station id, item id, type, price
                Store.Station s = own(bb.getInt());
                Store.Item it = item(s, bb.getInt());
                if (it == null) throw new Fail(132);
                bb.getInt();
                int type = bb.getInt();
                float price = bb.getFloat();
                itemType(s, type);
                for (Store.Item o : s.items) if (o != it && o.type == type) throw new Fail(128);
                if (!(price > 0)) throw new Fail(130);
                it.type = type;
                it.price = price;
                return ByteBuffer.allocate(16).putInt(s.id).putInt(it.id).putInt(type).putFloat(price).array();
            }
            case 26: { // station id, station type, item type, price
                Store.Station s = own(bb.getInt());
                bb.get();
                Store.Item it = new Store.Item();
                it.type = bb.getInt();
                it.price = bb.getFloat();
                itemType(s, it.type);
                for (Store.Item o : s.items) if (o.type == it.type) throw new Fail(128);
                if (!(it.price > 0)) throw new Fail(130);
                it.id = store.nextId();
                it.created = now;
                s.items.add(it);
                return Codec.item(it, s.id);
            }
            case 27: {
                Store.Station s = own(bb.getInt());
                Store.Item it = item(s, bb.getInt());
                if (it == null) throw new Fail(133);
                s.items.remove(it);
                return Codec.ints(s.id, it.id);
            }
            case 28: { // station id, phone id, type, number; reply: station id, phone id, SA[number, type]
                Store.Station s = own(bb.getInt());
                Store.Phone ph = phone(s.phones, bb.getInt());
                if (ph == null) throw new Fail(103);
                int type = bb.getInt();
                ph.number = phoneNumber(Codec.utf8(bb), type);
                ph.type = type;
                return Codec.concat(Codec.ints(s.id, ph.id), Codec.sa(ph.number, Integer.toString(ph.type)));
            }
            case 29: { // station id, type, number
                Store.Station s = own(bb.getInt());
                if (s.phones.size() >= PHONE_LIMIT) throw new Fail(142);
                Store.Phone ph = newPhone(bb, now);
                s.phones.add(ph);
                return Codec.phone(ph, s.id);
            }
            case 30: {
                Store.Station s = own(bb.getInt());
                Store.Phone ph = phone(s.phones, bb.getInt());
                if (ph == null) throw new Fail(134);
                s.phones.remove(ph);
                return Codec.ints(s.id, ph.id);
            }
            case 31: {
                Store.Station s = own(bb.getInt());
                return Codec.concat(Codec.ints(s.id), Codec.reviews(store.reviews(s.id)));
            }
            case 32: {
                Store.Station s = own(bb.getInt());
                store.stations.remove(s);
                store.reviews.removeIf(r -> r.station_id == s.id);
                return ByteBuffer.allocate(5).putInt(s.id).put(s.type).array();
            }
            case 35: { // settings (type in bits 0-5), partner id, ad id: header + image
                byte settings = bb.get();
                int partner_id = bb.getInt(), ad_id = bb.getInt();
                int type = settings & 0x3F;
                byte[] img = null;
                if (type == 1 || type == 4) {
                    Store.Partner p = store.partner(partner_id);
                    if (p != null) img = p.logo;
                } else if (type >= 2 && type <= 6) {
                    Store.Ad a = ad(ad_id);
                    if (a != null) img = a.banner;
                }
                if (img == null) throw new Fail(160);
                return Codec.concat(Arrays.copyOf(data, 9), img);
            }
            case 38: { // up to 10 station ids: their active ads
                List<Store.Ad> list = new ArrayList<>();
                while (bb.remaining() >= 4) {
                    Store.Station s = store.station(bb.getInt());
                    if (s != null && s.status == 1) list.addAll(store.activeAds(s, now));
                }
                if (list.isEmpty()) throw new Fail(165);
                return Codec.ads(list);
            }
            case 100: { // places: i32 length + serialised ObjPlace each
                while (bb.remaining() >= 4) {
                    byte[] b = new byte[bb.getInt()];
                    bb.get(b);
                    ObjPlace p = Codec.read(b, ObjPlace.class);
                    if (p == null || p.place_id == null || p.type < 1 || p.type > 4) continue;
                    ObjPlace old = null;
                    for (ObjPlace o : store.places) if (o.place_id.equals(p.place_id) && o.type == p.type) old = o;
                    if (old != null) store.places.remove(old);
                    p.db_id = old != null ? old.db_id : store.nextId();
                    store.places.add(p);
                }
                return null;
            }
            default:
                throw new Fail(146);
        }
    }
}
