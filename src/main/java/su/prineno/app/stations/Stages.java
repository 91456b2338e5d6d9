/*
 * Numeric stage codes, kept as short constants, that name each request passed with outgoing data,
 * as SideMenu does with partner_logout. Codes 1 to 39 cover station, review, partner, schedule,
 * ad, item and phone operations. 100 is a user-data code, and 200 to 204 are service codes for
 * location and connection state. Each value appears once.
 */
package su.prineno.app.stations;

public class Stages {
    public static final short
            get_station_markers = 1,
            apk_exception = 2,
            get_station_info = 3,
            get_reviews = 4,
            insert_review = 5,
            partner_login = 6,
            partner_logout = 7,
            upload_logo = 8
            ;

    /**
     * Item and phone codes are declared out of numeric order; only the numbers matter, and 25 to
     * 30 are each assigned exactly once.
     */
    public static final short
            update_partner_phone = 9,
            update_partner_name = 10,
            update_partner_address = 11,
            update_station_status = 12,
            insert_station = 13,
            update_schedule = 14,
            update_schedule_day = 15,
            update_station_address = 16,
            update_station_name = 17,
            update_specification = 18,
            update_ad_banner = 19,
            update_ad_text = 20,
            update_ad_time = 21,
            insert_ad = 22,
            delete_ad = 23,
            update_ad_status = 24,
            insert_item = 26,
            delete_item = 27,
            update_item = 25,
            delete_phone = 30,
            insert_phone = 29,
            update_phone = 28,
            station_reviews  = 31,
            delete_station = 32,
            partner_registration = 33,
            partner_registration_code = 34,
            get_image_data = 35,
            get_google_place = 36,
            get_visible_region = 37,
            select_stations_ads = 38,
            update_partner_email = 39;
    ;

    /*
         ↓ User data
         */
    public static final short
            create_place = 100;

    /*
     ↓ Service
     */
    public static final short
            service_update_location = 200,
            service_get_location = 201,
            service_connection_lost = 202,
            service_connection_ok = 203,
            service_connection_code = 204;

}
