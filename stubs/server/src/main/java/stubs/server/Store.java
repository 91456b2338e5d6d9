// Stand-in for the app's backend server: its data (partners, stations, reviews, places), loaded from seed.txt, kept in memory.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import su.prineno.app.stations.data.ObjMarker;
import su.prineno.app.stations.data.ObjPartner;
import su.prineno.app.stations.data.ObjPlace;
import su.prineno.app.stations.data.ObjStation;

public class Store {

    static final long DAY = 86400000L;

    public static class Partner {
        public int id;
        /** 1 e-mail + password, 2 Facebook, 3 VK, 4 Google */
        public byte login_type;
        public String account, password, title, address, email;
        public byte[] logo;
        public final List<Phone> phones = new ArrayList<>();
    }

    public static class Phone {
        public int id, type;
        public String number;
        public long created;
    }

    public static class Item {
        public int id, type;
        public float price;
        public long created;
    }

    public static class Ad {
        public int id, station_id;
        public long start, end, created;
        public byte status;
        public String text;
        public byte[] banner;

        boolean active(long now) {
            return status != 0 && start <= now && now <= end;
        }
    }

    public static class Schedule {
        public int id;
        /** ms since midnight: monday start, monday end, ... sunday end */
        public final int[] days = new int[14];
    }

    public static class Station {
        public int id, partner_id;
        /** 1 fuel, 2 repair, 3 wash, 4 tyres */
        public byte type, status;
        public String name, address;
        public double latitude, longitude;
        public long specification, created;
        public Schedule schedule;
        public final List<Item> items = new ArrayList<>();
        public final List<Phone> phones = new ArrayList<>();
        public final List<Ad> ads = new ArrayList<>();
    }

    public static class Review {
        public int station_id;
        public byte rating;
        public String name, text, provider, user_id;
        public long time;
    }

    public final List<Partner> partners = new ArrayList<>();
    public final List<Station> stations = new ArrayList<>();
    public final List<Review> reviews = new ArrayList<>();
    /** Places uploaded with stage 100; db_id is the marker id. */
    public final List<ObjPlace> places = new ArrayList<>();
    /** Stage-2 crash reports: SDK, model, version code, exception, stack trace. */
    public final List<String[]> crash_reports = new ArrayList<>();
    /** Last activation code per registered account (e-mail, or network id). */
    public final Map<String, String> activation_codes = new HashMap<>();
    /** Version code of the newest APK: the handshake refuses an app with a lower one (code 162). */
    public volatile int apk_version;

    private int seq = 1000;

    int nextId() {
        return ++seq;
    }

    public Partner partner(int id) {
        for (Partner p : partners) if (p.id == id) return p;
        return null;
    }

    public Station station(int id) {
        for (Station s : stations) if (s.id == id) return s;
        return null;
    }

    public ObjPlace place(int id) {
        for (ObjPlace p : places) if (p.db_id == id) return p;
        return null;
    }

    List<Review> reviews(int station_id) {
        List<Review> list = new ArrayList<>();
        for (Review r : reviews) if (r.station_id == station_id) list.add(r);
        list.sort((a, b) -> Long.compare(b.time, a.time));
        return list;
    }

    /** Rounded mean of the station's reviews, 0 without reviews. */
    byte rating(int station_id) {
        int sum = 0, n = 0;
        for (Review r : reviews) if (r.station_id == station_id) { sum += r.rating; n++; }
        return (byte) (n == 0 ? 0 : Math.round((float) sum / n));
    }

    List<Ad> activeAds(Station s, long now) {
        List<Ad> list = new ArrayList<>();
        for (Ad ad : s.ads) if (ad.active(now)) list.add(ad);
        return list;
    }

    ObjStation obj(Station s, boolean all_ads, long now) {
        ObjStation o = new ObjStation();
        o.id = s.id;
        o.partner_id = s.partner_id;
        o.type = s.type;
        o.name = s.name;
        o.address = s.address;
        o.latitude = s.latitude;
        o.longitude = s.longitude;
        o.rating = rating(s.id);
        o.status = s.status;
        o.specification = s.specification;
        o.update_date = s.created;
        o.creation_date = s.created;
        o.schedule = Codec.schedule(s);
        o.items = Codec.items(s);
        o.phones = Codec.phones(s.phones, s.id);
        o.advertisement = Codec.ads(all_ads ? s.ads : activeAds(s, now));
        return o;
    }

    /** A place from stage 100 shown as a station of no partner. */
    ObjStation obj(ObjPlace p) {
        ObjStation o = new ObjStation();
        o.id = p.db_id;
        o.google_place_id = p.place_id;
        o.type = p.type;
        o.name = p.name;
        o.address = p.address;
        o.latitude = p.latitude;
        o.longitude = p.longitude;
        List<Review> r = reviews(p.db_id);
        o.rating = r.isEmpty() ? (byte) Math.round(p.rating) : rating(p.db_id);
        o.status = 1;
        o.creation_date = 0;
        if (p.phone != null && !p.phone.isEmpty()) {
            Phone ph = new Phone();
            ph.number = p.phone;
            o.phones = Codec.phone(ph, p.db_id);
        }
        return o;
    }

    ObjPartner obj(Partner p, long now) {
        ObjPartner o = new ObjPartner();
        o.id = p.id;
        o.title = p.title;
        o.address = p.address;
        o.email = p.email;
        o.phones = Codec.phones(p.phones, p.id);
        List<ObjStation> list = new ArrayList<>();
        for (Station s : stations) if (s.partner_id == p.id) list.add(obj(s, true, now));
        o.list = list.isEmpty() ? null : list.toArray(new ObjStation[0]);
        return o;
    }

    ObjMarker marker(Station s, long now) {
        ObjMarker m = new ObjMarker();
        m.id = s.id;
        m.partner_id = s.partner_id;
        m.name = s.name;
        m.type = s.type;
        m.latitude = s.latitude;
        m.longitude = s.longitude;
        m.ad = Codec.ads(activeAds(s, now));
        return m;
    }

    ObjMarker marker(ObjPlace p) {
        ObjMarker m = new ObjMarker();
        m.id = p.db_id;
        m.name = p.name;
        m.type = p.type;
        m.latitude = p.latitude;
        m.longitude = p.longitude;
        return m;
    }

    /** A small JPEG: a plain colour with a white disc, drawn headless. */
    static byte[] image(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 2 - h / 3, h / 6, h * 2 / 3, h * 2 / 3);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", bos);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    /** hh:mm-hh:mm, "24h" (whole day) or "off" (day off) as ms since midnight. */
    private static int[] range(String text) {
        if (text.equals("off")) return new int[]{0, 0};
        if (text.equals("24h")) return new int[]{0, (int) DAY};
        String[] t = text.split("[-:]");
        return new int[]{(Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1])) * 60000,
                (Integer.parseInt(t[2]) * 60 + Integer.parseInt(t[3])) * 60000};
    }

    private static String text(String s) {
        return s.isEmpty() || s.equals("-") ? null : s;
    }

    /** Reads the seed file (format in its header); dates are counted back from now. */
    static Store load(Path seed, long now) throws IOException {
        Store st = new Store();
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "partner": {
                    Partner p = new Partner();
                    p.id = Integer.parseInt(f[1]);
                    p.login_type = Byte.parseByte(f[2]);
                    p.account = f[3];
                    p.password = text(f[4]);
                    p.title = text(f[5]);
                    p.address = text(f[6]);
                    p.email = text(f[7]);
                    if (text(f[8]) != null) p.logo = image(128, 128, Integer.parseInt(f[8], 16));
                    st.partners.add(p);
                    break;
                }
                case "pphone":
                case "phone": {
                    Phone ph = new Phone();
                    ph.id = st.nextId();
                    ph.number = f[2];
                    ph.type = Integer.parseInt(f[3]);
                    ph.created = now - 30 * DAY;
                    int owner = Integer.parseInt(f[1]);
                    (f[0].equals("phone") ? st.station(owner).phones : st.partner(owner).phones).add(ph);
                    break;
                }
                case "station": {
                    Station s = new Station();
                    s.id = Integer.parseInt(f[1]);
                    s.partner_id = Integer.parseInt(f[2]);
                    s.type = Byte.parseByte(f[3]);
                    s.name = f[4];
                    s.address = f[5];
                    s.latitude = Double.parseDouble(f[6]);
                    s.longitude = Double.parseDouble(f[7]);
                    s.status = Byte.parseByte(f[8]);
                    s.specification = Long.parseLong(f[9]);
                    s.created = now - Long.parseLong(f[10]) * DAY;
                    st.stations.add(s);
                    break;
                }
                case "schedule": {
                    Schedule sc = new Schedule();
                    sc.id = st.nextId();
                    for (int d = 0; d < 7; d++) System.arraycopy(range(f[2 + d]), 0, sc.days, d * 2, 2);
                    st.station(Integer.parseInt(f[1])).schedule = sc;
                    break;
                }
                case "item": {
                    Item it = new Item();
                    it.id = st.nextId();
                    it.type = Integer.parseInt(f[2]);
                    it.price = Float.parseFloat(f[3]);
                    it.created = now - 7 * DAY;
                    st.station(Integer.parseInt(f[1])).items.add(it);
                    break;
                }
                case "ad": {
                    Ad ad = new Ad();
                    ad.id = st.nextId();
                    ad.station_id = Integer.parseInt(f[1]);
                    ad.text = text(f[2]);
                    ad.start = now - Long.parseLong(f[3]) * DAY;
                    ad.end = now + Long.parseLong(f[4]) * DAY;
                    ad.created = ad.start;
                    ad.status = 1;
                    if (text(f[5]) != null) ad.banner = image(320, 120, Integer.parseInt(f[5], 16));
                    st.station(ad.station_id).ads.add(ad);
                    break;
                }
                case "review": {
                    Review r = new Review();
                    r.station_id = Integer.parseInt(f[1]);
                    r.rating = Byte.parseByte(f[2]);
                    r.name = f[3];
                    r.text = f[4];
                    r.time = now - Long.parseLong(f[5]) * DAY;
                    st.reviews.add(r);
                    break;
                }
                case "apk":
                    st.apk_version = Integer.parseInt(f[1]);
                    break;
                default:
                    throw new IOException("seed: unknown line " + line);
            }
        }
        return st;
    }
}
