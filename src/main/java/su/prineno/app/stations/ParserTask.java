/*
 * Queries the Google Places search service for fuel, repair and wash places around a point and
 * turns the JSON replies into ObjPlace entries. A caller downloads a page with firstPageResponce
 * and passes the text to parse, which stores next_page_token and appends places to found_places.
 * The call order is firstPageResponce and parse, then nextPageResponce and parse for as long as
 * parse leaves a non-null token. Both request methods go through downloadUrl, which yields null on
 * failure.
 */
package su.prineno.app.stations;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.prineno.app.stations.data.ObjPlace;
import su.prineno.app.stations.tool.Logcat;

/**
 * Этот класс парсит json данные, которые мы получаем из Google Places
 */
public class ParserTask {

    private static final String TAG = ParserTask.class.getSimpleName();
    // KEY Google Maps
    private static final String googleAPIKey = "YOUR_GOOGLE_API_KEY";
    /**
     * Capped at 50000 by the constructor, so a request for 80000 is sent as radius=50000.
     */
    private final int radius_meters;
    private final double latitude;
    private final double longitude;
    /**
     * Written by each parse call and read by nextPageResponce; null means no further page is
     * available.
     */
    public String next_page_token;
    /**
     * parse only appends to this list and never clears it, so entries from every parsed page
     * accumulate here.
     */
    public final List<ObjPlace> found_places;

    /**
     * lat_lng is dereferenced at once, so passing null throws a NullPointerException.
     */
    public ParserTask(LatLng lat_lng, int radius_meters) {
        // Проверим, чтобы радиус не был больше 50 км
        if(radius_meters>50000)
            radius_meters = 50000;

        found_places = new ArrayList<>();
        this.radius_meters = radius_meters;
        latitude = lat_lng.latitude;
        longitude = lat_lng.longitude;
    }

    /**
     * Запрашивает у Google Places первую страницу станций вокруг заданной точки
     */
    public String firstPageResponce() {
        String responce = null;
        StringBuilder sb_url = new StringBuilder();

        sb_url.append(AppSettings.google_api).append("/maps/api/place/search/json?");
        sb_url.append("radius=").append(radius_meters);
        sb_url.append("&location=").append(latitude).append(",").append(longitude);
        sb_url.append("&sensor=false");
        sb_url.append("&hasNextPage=true");
        // %7C is the URL-encoded '|', so the three place types are sent as one alternative list.
        sb_url.append("&types=gas_station%7Ccar_repair%7Ccar_wash");
        sb_url.append("&language=Russian");
        sb_url.append("&key=").append(googleAPIKey);

        try {
            // downloadUrl catches its own errors and returns null. Only an IOException from closing the
            // stream reaches this catch.
            responce = downloadUrl(sb_url.toString());
        } catch (IOException e) {
            Logcat.e(TAG, "IOException" + e.getMessage());
        }

        return responce;
    }

    /** Обращение к URL */
    private String downloadUrl(String strUrl) throws IOException {
        // Stays null when any step before the buffer is converted throws, and that null is what
        // both request methods return.
        String data = null;
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(strUrl);

            // Создаем соединение с URL Адресом
            urlConnection = (HttpURLConnection) url.openConnection();

            // Соединение с адресом
            urlConnection.connect();

            // Получим поток ответа
            iStream = urlConnection.getInputStream();

            // InputStreamReader without a charset decodes with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line;
            // readLine drops line terminators, so the lines are joined without newlines, which
            // does not affect JSON parsing.
            while ((line = br.readLine()) != null)
                sb.append(line);

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            // Any exception, including a malformed URL or an HTTP error raised by getInputStream,
            // is only logged here, so the method returns null.
            Logcat.e("Exception while downloading url", e.toString());
        } finally {
            // An IOException thrown by close in this block is not caught here and propagates to
            // the calling request method.
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    public String nextPageResponce() {
        String responce = null;

        // Without a token no request is made, so after a last page this returns null at once.
        if(next_page_token==null){
            Logcat.w(TAG, "nextPageResponce(); next_page_token is null");
            return responce;
        }

        StringBuilder sb_url = new StringBuilder();

        // Unlike the first request, this one sends no types or language parameters and relies on
        // the page token.
        sb_url.append(AppSettings.google_api).append("/maps/api/place/search/json?");
        sb_url.append("radius=").append(radius_meters);
        sb_url.append("&location=").append(latitude).append(",").append(longitude);
        sb_url.append("&sensor=false");
        sb_url.append("&hasNextPage=true");
        sb_url.append("&key=").append(googleAPIKey);
        sb_url.append("&pagetoken=").append(next_page_token);

        try {
            responce = downloadUrl(sb_url.toString());
        } catch (IOException e) {
            Logcat.w(TAG, "IOException" + e.getMessage());
        }

        return responce;
    }


    /** Обрабатывает json ответ */
    public void parse(String str_json_obj) {
        JSONObject json_obj;
        try {
            // Malformed text raises a JSONException, which is caught below, leaving found_places
            // and next_page_token unchanged.
            json_obj = new JSONObject(str_json_obj);

            // A missing or null token clears the field, which ends the paging loop.
            if(json_obj.isNull("next_page_token")==false)
                next_page_token = json_obj.getString("next_page_token");
            else
                next_page_token = null;

            JSONArray jPlaces;
            // A missing results array throws after the token has already been updated.
            jPlaces = json_obj.getJSONArray("results");
            getPlaces(jPlaces);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Выполняет парсинг всех станций */
    private void getPlaces(JSONArray jPlaces) {
        int placesCount = jPlaces.length();
        List<ObjPlace> places;
        // Each element is handled on its own, so one bad entry does not stop the rest from being
        // added.
        for (int i = 0; i < placesCount; i++) {
            try {
                // Извлечем станции из json и добавим в список found_places
                places = getPlace((JSONObject) jPlaces.get(i));

                // A null result (parse failure) or an empty result (no matching type) adds
                // nothing.
                if(places!=null && places.size()>0)
                    found_places.addAll(places);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /** Парсинг одной станции: по копии на каждый подходящий тип, null при ошибке */
    private List<ObjPlace> getPlace(JSONObject jPlace){
        // An entry whose types contain none of the three handled values yields this empty list.
        List<ObjPlace> list = new ArrayList<>();
        String place_type;

        try {
            ObjPlace place = new ObjPlace();

            // Получим уникальный Place ID
            place.place_id = jPlace.getString("place_id");

            if(jPlace.isNull("name")==false)
                place.name = jPlace.getString("name");

            if(jPlace.isNull("vicinity")==false)
                place.address = jPlace.getString("vicinity");

            if(jPlace.isNull("international_phone_number")==false)
                place.phone = jPlace.getString("international_phone_number");

            if(jPlace.isNull("rating")==false)
                place.rating = Float.parseFloat(jPlace.getString("rating"));

            // Получим широту и долготу
            place.latitude = Double.parseDouble(jPlace.getJSONObject("geometry").getJSONObject("location").getString("lat"));
            // Both coordinates are required, and a missing geometry object or a non-numeric value
            // drops the entry.
            place.longitude = Double.parseDouble(jPlace.getJSONObject("geometry").getJSONObject("location").getString("lng"));

            JSONArray arr_types = jPlace.getJSONArray("types");
            int len = arr_types.length();
            // Types are matched in array order, so ["car_wash","gas_station","point_of_interest"]
            // yields two entries, wash then fuel. The third value is ignored, and a repeated type
            // would add a second entry.
            for(int i=0; i<len; i++) {
                place_type = arr_types.getString(i);
                if(place_type.equals("gas_station")) {
                    // The base place itself is never added; every entry is the result of
                    // ObjPlace.copy with its own type set.
                    ObjPlace copy = ObjPlace.copy(place);
                    // Заправка
                    copy.type = Station.STATION_fuel;
                    list.add(copy);
                }
                else
                if(place_type.equals("car_repair")) {
                    ObjPlace copy = ObjPlace.copy(place);
                    // Автосервис
                    copy.type = Station.STATION_repair;
                    list.add(copy);
                }
                else
                if(place_type.equals("car_wash")) {
                    ObjPlace copy = ObjPlace.copy(place);
                    // Автомойка
                    copy.type = Station.STATION_wash;
                    list.add(copy);
                }
            }
        }
        catch (JSONException e) {
            Logcat.e(TAG, "JSONException: " + e.getMessage());
            // Any failure discards the whole entry, including any copies already made for earlier
            // types.
            list = null;
        }
        catch (NullPointerException e) {
            Logcat.e(TAG, "NullPointerException: " + e.getMessage());
            list = null;
        }
        catch(NumberFormatException e){
            Logcat.e(TAG, "NumberFormatException^ " + e.getMessage());
            list = null;
        }

        return list;
    }
}
