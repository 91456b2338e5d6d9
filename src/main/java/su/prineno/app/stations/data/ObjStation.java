/*
 * A serializable station record, plus nested Schedule, Item, Phone, Ad and Review types with
 * static codecs that unpack them from big-endian byte arrays and, for items, phones and ads, pack
 * them back. Schedules and items use fixed-size layouts. Phones, ads and reviews are sequences of
 * records whose leading int gives the whole record's length, including that int. Readers use
 * absolute offsets on a wrapped ByteBuffer, stop at the first size that does not fit, and return
 * null rather than an empty array. Writers reuse one header-sized buffer per call, skip null
 * entries and return null when nothing was written.
 */
package su.prineno.app.stations.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ObjStation implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public int partner_id;
    public String google_place_id;
    public byte type;
    public String name;
    public String address;
    public double latitude, longitude;
    public byte rating;
    public byte status;
    public long specification;
    public long update_date;
    public long creation_date = Long.MAX_VALUE;
    public byte[] schedule;
    public byte[] items;
    public byte[] advertisement;
    public byte[] phones;

    public ObjStation() { }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append('\n').append("______________| ObjStation:\n");
        out.append("id            | ").append(id).append('\n');
        out.append("type          | ").append(type).append('\n');
        out.append("partner_id    | ").append(partner_id).append('\n');
        out.append("name          | ").append(name).append('\n');
        out.append("latitude      | ").append(latitude).append('\n');
        out.append("longitude     | ").append(longitude).append('\n');
        out.append("address       | ").append(address).append('\n');
        out.append("rating        | ").append(rating).append('\n');
        out.append("specification | ").append(specification).append('\n');
        out.append("place_id      | ").append(google_place_id).append('\n');
        return out.toString();
    }

//______________| ■ Schedule ■
    public static class Schedule {
        public int db_id;
        public int station_id;
        /**
         * toString prints each day's pair as "_s - _e". Values are stored as read, with no range
         * check.
         */
        public int monday_s;
        public int monday_e;
        public int tuesday_s;
        public int tuesday_e;
        public int wednesday_s;
        public int wednesday_e;
        public int thursday_s;
        public int thursday_e;
        public int friday_s;
        public int friday_e;
        public int saturday_s;
        public int saturday_e;
        public int sunday_s;
        public int sunday_e;

        /**
         * The constructor is package-private, so code outside this package gets instances only
         * from getSchedule.
         */
        Schedule() { }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append("______________| Schedule:").append('\n');
            out.append("db_id         | ").append(db_id).append('\n');
            out.append("station_id    | ").append(station_id).append('\n');
            out.append("monday        | ").append(monday_s).append(" - ").append(monday_e).append('\n');
            out.append("tuesday       | ").append(tuesday_s).append(" - ").append(tuesday_e).append('\n');
            out.append("wednesday     | ").append(wednesday_s).append(" - ").append(wednesday_e).append('\n');
            out.append("thursday      | ").append(thursday_s).append(" - ").append(thursday_e).append('\n');
            out.append("friday        | ").append(friday_s).append(" - ").append(friday_e).append('\n');
            out.append("saturday      | ").append(saturday_s).append(" - ").append(saturday_e).append('\n');
            out.append("sunday        | ").append(sunday_s).append(" - ").append(sunday_e).append('\n');

            return out.toString();
        }
    }
    /**
     * Reads sixteen big-endian ints at fixed offsets: db_id at 0, station_id at 4, then each day's
     * _s and _e from Monday at 8 through Sunday's _e at 60, for a 64-byte record.
     */
    public static Schedule getSchedule(byte[] data) {
        if (data == null || data.length < 17) return null;
        int pos = 0;
        // getInt(pos) is absolute, so the buffer's own position never moves and pos alone tracks
        // the offset.
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

        Schedule schedule = new Schedule();
        schedule.db_id = bb.getInt(pos);
        pos += 4;
        schedule.station_id = bb.getInt(pos);
        pos += 4;
        schedule.monday_s = bb.getInt(pos);
        pos += 4;
        schedule.monday_e = bb.getInt(pos);
        pos += 4;
        schedule.tuesday_s = bb.getInt(pos);
        pos += 4;
        schedule.tuesday_e = bb.getInt(pos);
        pos += 4;
        schedule.wednesday_s = bb.getInt(pos);
        pos += 4;
        schedule.wednesday_e = bb.getInt(pos);
        pos += 4;
        schedule.thursday_s = bb.getInt(pos);
        pos += 4;
        schedule.thursday_e = bb.getInt(pos);
        pos += 4;
        schedule.friday_s = bb.getInt(pos);
        pos += 4;
        schedule.friday_e = bb.getInt(pos);
        pos += 4;
        schedule.saturday_s = bb.getInt(pos);
        pos += 4;
        schedule.saturday_e = bb.getInt(pos);
        pos += 4;
        schedule.sunday_s = bb.getInt(pos);
        pos += 4;
        schedule.sunday_e = bb.getInt(pos);

        return schedule;
    }

//______________| ■ Item ■
    public static class Item {
        public int db_id;
        public int station_id;
        /**
         * toString labels this value item_id.
         */
        public int type;
        public float price;
        public byte status;
        public long creation_datetime;

        Item() { }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append("______________| Item:").append('\n');
            out.append("db_id         | ").append(db_id).append('\n');
            out.append("station_id    | ").append(station_id).append('\n');
            out.append("item_id       | ").append(type).append('\n');
            out.append("price         | ").append(price).append('\n');
            out.append("status        | ").append(status).append('\n');
            out.append("creation_date | ").append(creation_datetime).append('\n');
            return out.toString();
        }
    }
    /**
     * Splits data into fixed 25-byte records: db_id, station_id and type at 4 bytes each, price as
     * a 4-byte float, status as one byte and creation_datetime as an 8-byte long.
     */
    public static Item[] getItems(byte[] data) {
        if (data == null || data.length < 25) return null;
        int pos = 0;
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        List<Item> list = new ArrayList<Item>();

        // Trailing bytes too few for a full record are ignored: 60 bytes give two items at offsets
        // 0 and 25, and the last 10 bytes are dropped.
        while (data.length - pos >= 25) {
            Item item = new Item();
            item.db_id = bb.getInt(pos);
            pos += 4;
            item.station_id = bb.getInt(pos);
            pos += 4;
            item.type = bb.getInt(pos);
            pos += 4;
            item.price = bb.getFloat(pos);
            pos += 4;
            item.status = bb.get(pos);
            pos++;
            item.creation_datetime = bb.getLong(pos);
            pos += 8;

            list.add(item);
        }

        // Input with no complete record yields null, not an empty array.
        Item[] items = null;
        if (list.size() > 0){
            items = list.toArray(new Item[list.size()]);
        }
        return items;
    }
    /**
     * Inverse of getItems for the same 25-byte layout. items must be non-null, and null entries
     * are skipped.
     */
    public static byte[] setItems(Item[] items) {
        ByteBuffer bb = ByteBuffer.allocate(25).order(ByteOrder.BIG_ENDIAN);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] data = null;
        try {
            for (Item item : items) {
                if (item != null) {
                    // The one buffer is reused. Rewinding to 0 lets each item overwrite all 25
                    // bytes, so bb.array() always holds exactly the current record.
                    bb.position(0);
                    bb.putInt(item.db_id);
                    bb.putInt(item.station_id);
                    bb.putInt(item.type);
                    bb.putFloat(item.price);
                    bb.put(item.status);
                    bb.putLong(item.creation_datetime);
                    bos.write(bb.array());
                }
            }
            data = bos.toByteArray();
            // Output under 25 bytes can only mean nothing was written, so an array of only null
            // entries gives null.
            if (data != null && data.length < 25) data = null;
        } catch (IOException e) { }
        return data;
    }

//______________| ■ Phone ■
    public static class Phone {
        public int db_id;
        public int id;
        public String number;
        public String description;
        public byte status;
        public long creation_datetime;

        Phone() { }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append("______________| Phone:").append('\n');
            out.append("db_id         | ").append(db_id).append('\n');
            out.append("id            | ").append(id).append('\n');
            out.append("number        | ").append(number).append('\n');
            out.append("description   | ").append(description).append('\n');
            out.append("status        | ").append(status).append('\n');
            out.append("creation_date | ").append(creation_datetime).append('\n');
            return out.toString();
        }
    }
    /**
     * Each record starts with an int size that counts the whole record. A 21-byte header (size 4,
     * db_id 4, id 4, status 1, creation_datetime 8) is followed by size − 21 bytes of string data.
     */
    public static Phone[] getPhones(byte[] data) {
        if (data == null || data.length < 21) return null;
        int data_size;
        int pos = 0;
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        List<Phone> list = new ArrayList<Phone>();

        while (data.length - pos >= 21) {
            Phone item = new Phone();
            data_size = bb.getInt(pos);
            // A size below the header length, or one reaching past the end of data, stops parsing
            // while keeping the records already read. For example, 30 bytes left with a size of 40
            // ends the loop.
            if (data_size < 21 || data_size > data.length - pos) break;
            pos += 4;
            item.db_id = bb.getInt(pos);
            pos += 4;
            item.id = bb.getInt(pos);
            pos += 4;
            item.status = bb.get(pos);
            pos++;
            item.creation_datetime = bb.getLong(pos);
            pos += 8;

            if (data_size > 21) {
                // The relative get reads from the buffer's position, which the absolute reads
                // never set, so the position must be moved to pos first.
                bb.position(pos);
                byte[] str_data = new byte[data_size - 21];
                bb.get(str_data, 0, str_data.length);

                String[] str = su.prineno.app.stations.tool.Tool.byteAToStringA(str_data);
                // number and description are filled only when Tool.byteAToStringA yields exactly
                // two strings. Otherwise both stay null, but the record is still added.
                if (str != null && str.length == 2) {
                    item.number = str[0];
                    item.description = str[1];
                }
            }
            // Skips the tail whether or not it was decoded. With a size of 30, pos moves 21 in the
            // header and 9 here, landing on the next record's size field.
            pos += data_size - 21;
            list.add(item);
        }

        Phone[] phones = null;
        if (list.size() > 0){
            phones = list.toArray(new Phone[list.size()]);
        }
        return phones;
    }
    /**
     * Writes records in the layout getPhones reads. The size field is 21 plus the length of
     * Tool.stringAToByteA(number, description), or 21 when that result is null or empty.
     */
    public static byte[] setPhones(Phone[] data) {
        if (data == null || data.length < 1) return null;

        ByteBuffer bb = ByteBuffer.allocate(21).order(ByteOrder.BIG_ENDIAN);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] data_a = null;
        try {
            int data_size;
            for (Phone item : data) {
                if (item != null) {
                    byte[] str_data = su.prineno.app.stations.tool.Tool.stringAToByteA(item.number, item.description);
                    data_size = str_data != null && str_data.length > 0 ? 21 + str_data.length : 21;

                    bb.position(0);
                    bb.putInt(data_size);
                    bb.putInt(item.db_id);
                    bb.putInt(item.id);
                    bb.put(item.status);
                    bb.putLong(item.creation_datetime);
                    // The full 21-byte backing array is written, then the string tail if any, so
                    // the stored size equals the bytes written for this record.
                    bos.write(bb.array());
                    if (str_data != null && str_data.length > 0){
                        bos.write(str_data);
                    }
                }
            }

            data_a = bos.toByteArray();
            // The result is null when every entry was null.
            if (data_a == null || data_a.length < 21) data_a = null;
        } catch (IOException e) { }
        return data_a;
    }

//______________| ■ ad ■
    public static class Ad {
        public int db_id;
        public int station_id;
        public long start_time;
        public long end_time;
        public String text;
        public byte status;

        public long creation_datetime;
        /**
         * Carried in the header as an int. The codecs here copy it without reading or writing any
         * further bytes for it.
         */
        public int banner_data_size;

        public Ad() {
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append("______________| Advertisement:").append('\n');
            out.append("db_id         | ").append(db_id).append('\n');
            out.append("station_id    | ").append(station_id).append('\n');
            out.append("start_time    | ").append(start_time).append('\n');
            out.append("end_time      | ").append(end_time).append('\n');
            out.append("text          | ").append(text).append('\n');
            out.append("status        | ").append(status).append('\n');
            out.append("creation_date | ").append(creation_datetime).append('\n');
            out.append("banner_size   | ").append(banner_data_size).append('\n');
            return out.toString();
        }
    }
    /**
     * Records are size-prefixed like phones, with a 41-byte header: size 4, db_id 4, station_id 4,
     * start_time 8, end_time 8, status 1, creation_datetime 8 and banner_data_size 4. The
     * remaining size − 41 bytes become text through Tool.byteToString.
     */
    public static Ad[] getAd(byte[] data) {
        if (data == null || data.length < 41) return null;
        int data_size;
        int pos = 0;
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        List<Ad> list = new ArrayList<Ad>();

        while (data.length - pos >= 41) {
            Ad item = new Ad();
            data_size = bb.getInt(pos);
            // Same stop rule as getPhones: a size under 41, or beyond the remaining bytes, ends
            // the scan and keeps the earlier ads.
            if (data_size < 41 || data_size > data.length - pos) break;
            pos += 4;
            item.db_id = bb.getInt(pos);
            pos += 4;
            item.station_id = bb.getInt(pos);
            pos += 4;
            item.start_time = bb.getLong(pos);
            pos += 8;
            item.end_time = bb.getLong(pos);
            pos += 8;

            item.status = bb.get(pos);
            pos++;
            item.creation_datetime = bb.getLong(pos);
            pos += 8;
            item.banner_data_size = bb.getInt(pos);
            pos += 4;

            if (data_size > 41) {
                bb.position(pos);
                byte[] str_data = new byte[data_size - 41];
                bb.get(str_data, 0, str_data.length);
                item.text = su.prineno.app.stations.tool.Tool.byteToString(str_data);
            }
            pos += data_size - 41;
            list.add(item);
        }

        Ad[] ads = null;
        if (list.size() > 0){
            ads = list.toArray(new Ad[list.size()]);
        }
        return ads;
    }
    /**
     * Scans the same records but decodes only the first whose db_id equals sel_ad_id. Returns null
     * when none matches, when the scan stops on a bad size, or when data is shorter than one
     * header.
     */
    public static Ad getAd(byte[] data, int sel_ad_id) {
        if (data == null || data.length < 41) return null;
        Ad ad = null;
        int data_size;
        int pos = 0;
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

        while (data.length - pos >= 41) {
            data_size = bb.getInt(pos);
            if (data_size < 41 || data_size > data.length - pos) break;
            pos += 4;

            int ad_id = bb.getInt(pos);
            if (ad_id != sel_ad_id){
                // pos has already passed the 4-byte size, so skipping size − 4 lands on the next
                // record: a 50-byte record at 0 moves pos from 0 to 4 to 50.
                pos += data_size - 4;
                continue;
            }
            ad = new Ad();
            ad.db_id = ad_id;

            pos += 4;
            ad.station_id = bb.getInt(pos);
            pos += 4;
            ad.start_time = bb.getLong(pos);
            pos += 8;
            ad.end_time = bb.getLong(pos);
            pos += 8;

            ad.status = bb.get(pos);
            pos++;
            ad.creation_datetime = bb.getLong(pos);
            pos += 8;
            ad.banner_data_size = bb.getInt(pos);
            pos += 4;

            if (data_size > 41) {
                bb.position(pos);
                byte[] str_data = new byte[data_size - 41];
                bb.get(str_data, 0, str_data.length);
                ad.text = su.prineno.app.stations.tool.Tool.byteToString(str_data);
            }
            // Stops at the first match, so a later record with the same id is never read.
            break;
        }
        return ad;
    }
    /**
     * Encodes the layout getAd reads. Text becomes UTF-8 bytes appended after the header, and size
     * is 41 plus their count. The size therefore counts bytes, not characters: text "é" gives a
     * size of 43.
     */
    public static byte[] setAd(Ad[] data) {
        if (data == null || data.length < 1) return null;

        // One 41-byte buffer is rewound and overwritten for each ad, as in setItems.
        ByteBuffer bb = ByteBuffer.allocate(41).order(ByteOrder.BIG_ENDIAN);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] data_a = null;
        try {
            int data_size;
            for (Ad item : data) {
                if (item != null) {
                    byte[] str_data = null;
                    data_size = 41;
                    String str_text = item.text;
                    if (str_text != null && str_text.length() > 0) {
                        str_data = str_text.getBytes(StandardCharsets.UTF_8);
                        data_size += str_data.length;
                    }
                    bb.position(0);
                    bb.putInt(data_size);
                    bb.putInt(item.db_id);
                    bb.putInt(item.station_id);
                    bb.putLong(item.start_time);
                    bb.putLong(item.end_time);

                    bb.put(item.status);
                    bb.putLong(item.creation_datetime);
                    bb.putInt(item.banner_data_size);
                    bos.write(bb.array());

                    if (str_data != null && str_data.length > 0) {
                        bos.write(str_data);
                    }
                }
            }
            data_a = bos.toByteArray();
            // The result is null when no non-null ad was written.
            if (data_a == null || data_a.length < 41) data_a = null;
        } catch (IOException e) { }
        return data_a;
    }

//______________| ■ Review ■
    public static class Review {
        public String name;
        public byte rating;
        public String text;
        public long datetime;

        Review() { }
    }
    /**
     * Size-prefixed records with a 13-byte header: size 4, rating 1, datetime 8. The tail goes
     * through Tool.byteAToStringA and fills name and text only when exactly two strings come back.
     */
    public static Review[] getReviews(byte[] data) {
        if (data == null || data.length < 13) return null;
        int data_size;
        int pos = 0;
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        List<Review> list = new ArrayList<Review>();

        while (data.length - pos >= 13) {
            Review item = new Review();
            data_size = bb.getInt(pos);
            // Same stop rule as the other readers. A record of exactly 13 bytes has no tail and
            // leaves name and text null.
            if (data_size < 13 || data_size > data.length - pos) break;
            pos += 4;

            item.rating = bb.get(pos);
            pos++;
            item.datetime = bb.getLong(pos);
            pos += 8;

            if (data_size > 13) {
                bb.position(pos);
                byte[] str_data = new byte[data_size - 13];
                bb.get(str_data, 0, str_data.length);

                String[] str = su.prineno.app.stations.tool.Tool.byteAToStringA(str_data);
                if (str != null && str.length == 2) {
                    item.name = str[0];
                    item.text = str[1];
                }
            }
            // Advances past the tail to the next record's size field, whether or not the tail
            // decoded into two strings.
            pos += data_size - 13;
            list.add(item);
        }

        Review[] reviews = null;
        if (list.size() > 0){
            reviews = list.toArray(new Review[list.size()]);
        }
        return reviews;
    }
}
