package su.prineno.app.stations;

import android.content.Context;

/**
 * Maps numeric message codes to localized text. Each code pairs with a string resource of the same
 * name, so a new code needs a constant, a case in get and that resource.
 */
public class MessageCode {

    /** Код ошибки. Отсутствие соединения с сервером */
    public static final short error_server =              100;
    /** Код ошибки. Ошибка SQL запроса */
    public static final short error_sql =                 101;
    /** Код ошибки. Станция не найдена */
    public static final short station_not_found =         102;
    /** Код ошибки. Данные не заданы или некорректны */
    public static final short incorrect_data =            103;
    /** Код ошибки. Не найдено меток станций */
    public static final short markers_not_found =         104;
    /** Код ошибки. HTTPS handshake exception */
    public static final short https_exception =           105;
    /** Код ошибки. Клиент не существует на сервере Facebook */
    public static final short facebook_client_not_found = 106;
    /** Код ошибки. Клиент не существует на сервере Vkontakte */
    public static final short vkontakte_client_not_found =107;
    /** Код ошибки. Клиент не существует на сервере Googleplus */
    public static final short googleplay_client_not_found=108;
    /** Код ошибки. Некорректные имя или фамилия */
    public static final short incorrect_name =            109;
    /** Код ошибки. Некорректный комментарий */
    public static final short incorrect_comment =         110;
    /** Код ошибки. Аккаунт заблокирован */
    public static final short account_banned =            111;
    /** Код ошибки. Партнер не найден или уже зарегистрирован */
    public static final short partner_not_found =         112;
    /** Код ошибки. Некорректный пароль */
    public static final short incorrect_password =        113;
    /** Код ошибки. Слишком большое изображение */
    public static final short image_too_big =             114;
    /** Код ошибки. Слишком маленькое изображение */
    public static final short image_too_small =           115;
    /** Код ошибки. Некорректный номер телефона */
    public static final short incorrect_phone =           116;
    /** Код ошибки. Некорректное описание */
    public static final short incorrect_description =     117;
    /** Код ошибки. Некорректный адрес станции */
    public static final short incorrect_station_address = 118;
    /** Код ошибки. Невозможно создать рекламу для станции */
    public static final short cant_create_station_ad =    119;
    /** Код ошибки. Невозможно создать график для станции */
    public static final short cant_create_station_schedule =120;
    /** Код ошибки. Станция для такого партнера не найдена */
    public static final short station_id_not_found =      121;
    /** Код ошибки. Невозможно сохранить текст рекламы */
    public static final short cant_save_ad_text =         122;
    /** Код ошибки. Некорректная длина рекламы */
    public static final short incorrect_ad_text_length =  123;
    /** Код ошибки. Некорректная дата */
    public static final short incorrect_datetime =        124;
    /** Код ошибки. Невозможно обновить время для рекламы */
    public static final short cant_update_ad_time =       125;
    /** Код ошибки. Невозможно удалить рекламу */
    public static final short cant_delete_ad =            126;
    /** Код ошибки. Невозможно обновить статус рекламы */
    public static final short cant_update_ad_status =     127;
    /** Код ошибки. Товар с таким названием уже существует */
    public static final short item_already_exist =        128;
    /** Код ошибки. Невозможно добавить товар */
    public static final short cant_create_item =          129;
    /** Код ошибки. Некорректная цена товара */
    public static final short item_incorrect_price =      130;
    /** Код ошибки. Некорректный тип товара */
    public static final short incorrect_item_type =       131;
    /** Код ошибки. Невозможно обновить товар */
    public static final short cant_update_item =          132;
    /** Код ошибки. Невозможно удалить товар */
    public static final short cant_delete_item =          133;
    /** Код ошибки. Невозможно удалить телефон автосервиса */
    public static final short cant_delete_phone =         134;
    /** Код ошибка. Невозможно создать сервис станцию */
    public static final short cant_create_station =       135;
    /** Код ошибки. Невозможно обновить расписание */
    public static final short cant_update_schedule =      136;
    /** Код ошибки. Невозможно удалить станцию */
    public static final short cant_delete_station =       137;
    /** Код ошибки. Достигнут максимальный лимит станций */
    public static final short station_limit =             138;
    /** Код ошибки. Достигнут максимальный лимит рекламы */
    public static final short advertisement_limit =       139;
    /** Код ошибки. Некорректные географические координаты */
    public static final short incorrect_geographic_coordinate = 140;
    /** Код ошибки. Некорректное название станции */
    public static final short incorrect_station_title =   141;
    /** Код ошибки. Достигнут лимит телефонов автосервиса */
    public static final short phones_limit =              142;
    /** Код ошибки. Некорректный email */
    public static final short incorrect_email =           143;
    /** Код ошибки. Некорректный пароль */
    public static final short incorrect_pass =            144;
    /** Код ошибки. Такой партнер уже существует */
    public static final short partner_already_exist =     145;
    /** Код ошибки. Некорректный этап */
    public static final short incorrect_stage =           146;
    /** Код ошибки. Неправильный код */
    public static final short incorrect_code =            147;
    /** Код ошибки. Превышен лимит попыток ввода кода */
    public static final short activation_code_limit =     148;
    /** Код ошибки. Неправильный номер партнера или код */
    public static final short partner_phone_not_found =   149;
    /** Код ошибки. Неверный токен Facebook */
    public static final short incorrect_token_FB =        150;
    /** Код ошибки. Неверный токен Vkontakte */
    public static final short incorrect_token_VK =        151;
    /** Код ошибки. Неверный токен GooglePlus */
    public static final short incorrect_token_GP =        152;
    /** Код ошибки. Неверный или просроченный токен доступа */
    public static final short incorrect_token =           153;
    /** Код ошибки. Некорректный адрес партнера */
    public static final short incorrect_partner_address = 154;
    /** Код ошибки. Невозможно удалить единственный телефон партнера */
    public static final short cant_delete_last_partner_phone =155;
    /** Код ошибки. Некорректное название компании */
    public static final short incorrect_partner_title =   156;
    /** Код ошибки. Некорректное время отображения рекламы */
    public static final short incorrect_ad_timeout =      157;
    /** Код ошибки. Некорректная информация рекламы */
    public static final short incorrect_ad_info =         158;
    /** Код ошибки. Некорректная станция для добавления товара */
    public static final short item_incorrect_station =    159;
    /** Код ошибки. Изображение не найдено */
    public static final short image_not_found =           160;
    /** Код ошибки. Не удалось сохранить название станции */
    public static final short cant_save_station_name =    161;
    /** Код ошибки. На сервере имеется более свежий APK */
    public static final short apk_version_old =           162;
    /** Код ошибки. Станция находится в одной зоне покрытия с другой станцией */
    public static final short same_sector =               163;
    /** Код ошибки. Такой интервал времени уже существует */
    public static final short time_interval =             164;
    /** Код ошибки. Реклама не найдена */
    public static final short ads_not_found =             165;
    /** Код ошибки. Некорректный email партнера */
    public static final short incorrect_partner_email =   166;



    /**
     * Возвращает текст по коду ошибки
     * @param context Контекст приложения
     * @param code Код сообщения
     * @return Сообщение в виде строки
     */
    public static String get(Context context, short code){
        // Zero means no resource was picked. It is checked below, so the method falls back to the
        // numeric text instead of asking Resources for id 0.
        int resource_id=0;
        // Switching on short works because every constant is a compile-time short. A new constant
        // must stay within the short range, -32768..32767, and must not repeat another value, or
        // the switch will not compile.
        switch(code){
            case error_server:
                resource_id = R.string.error_server;
                break;
            case error_sql:
                resource_id = R.string.error_sql;
                break;
            case station_not_found:
                resource_id = R.string.station_not_found;
                break;
            case incorrect_data:
                resource_id = R.string.incorrect_data;
                break;
            case markers_not_found:
                resource_id = R.string.markers_not_found;
                break;
            case https_exception:
                resource_id = R.string.https_exception;
                break;
            case facebook_client_not_found:
                resource_id = R.string.facebook_client_not_found;
                break;
            case vkontakte_client_not_found:
                resource_id = R.string.vkontakte_client_not_found;
                break;
            case googleplay_client_not_found:
                resource_id = R.string.googleplay_client_not_found;
                break;
            case incorrect_name:
                resource_id = R.string.incorrect_name;
                break;
            case incorrect_comment:
                resource_id = R.string.incorrect_comment;
                break;
            case account_banned:
                resource_id = R.string.account_banned;
                break;
            case partner_not_found:
                resource_id = R.string.partner_not_found;
                break;
            case incorrect_password:
                resource_id = R.string.incorrect_password;
                break;
            case image_too_big:
                resource_id = R.string.image_too_big;
                break;
            case image_too_small:
                resource_id = R.string.image_too_small;
                break;
            case incorrect_phone:
                resource_id = R.string.incorrect_phone;
                break;
            case incorrect_description:
                resource_id = R.string.incorrect_description;
                break;
            case incorrect_station_address:
                resource_id = R.string.incorrect_station_address;
                break;
            case cant_create_station_ad:
                resource_id = R.string.cant_create_station_ad;
                break;
            case cant_create_station_schedule:
                resource_id = R.string.cant_create_station_schedule;
                break;
            case station_id_not_found:
                resource_id = R.string.station_id_not_found;
                break;
            case cant_save_ad_text:
                resource_id = R.string.cant_save_ad_text;
                break;
            case incorrect_ad_text_length:
                resource_id = R.string.incorrect_ad_text_length;
                break;
            case incorrect_datetime:
                resource_id = R.string.incorrect_datetime;
                break;
            case cant_update_ad_time:
                resource_id = R.string.cant_update_ad_time;
                break;
            case cant_delete_ad:
                resource_id = R.string.cant_delete_ad;
                break;
            case cant_update_ad_status:
                resource_id = R.string.cant_update_ad_status;
                break;
            case item_already_exist:
                resource_id = R.string.item_already_exist;
                break;
            case cant_create_item:
                resource_id = R.string.cant_create_item;
                break;
            case item_incorrect_price:
                resource_id = R.string.item_incorrect_price;
                break;
            case incorrect_item_type:
                resource_id = R.string.incorrect_item_type;
                break;
            case cant_update_item:
                resource_id = R.string.cant_update_item;
                break;
            case cant_delete_item:
                resource_id = R.string.cant_delete_item;
                break;
            case cant_delete_phone:
                resource_id = R.string.cant_delete_phone;
                break;
            case cant_create_station:
                resource_id = R.string.cant_create_station;
                break;
            case cant_update_schedule:
                resource_id = R.string.cant_update_schedule;
                break;
            case cant_delete_station:
                resource_id = R.string.cant_delete_station;
                break;
            case station_limit:
                resource_id = R.string.station_limit;
                break;
            case advertisement_limit:
                resource_id = R.string.advertisement_limit;
                break;
            case incorrect_geographic_coordinate:
                resource_id = R.string.incorrect_geographic_coordinate;
                break;
            case incorrect_station_title:
                resource_id = R.string.incorrect_station_title;
                break;
            case phones_limit:
                resource_id = R.string.phones_limit;
                break;
            case incorrect_email:
                resource_id = R.string.incorrect_email;
                break;
            case incorrect_pass:
                resource_id = R.string.incorrect_pass;
                break;
            case partner_already_exist:
                resource_id = R.string.partner_already_exist;
                break;
            case incorrect_stage:
                resource_id = R.string.incorrect_stage;
                break;
            case incorrect_code:
                resource_id = R.string.incorrect_code;
                break;
            case activation_code_limit:
                resource_id = R.string.activation_code_limit;
                break;
            case partner_phone_not_found:
                resource_id = R.string.partner_phone_not_found;
                break;
            case incorrect_token_FB:
                resource_id = R.string.incorrect_token_FB;
                break;
            case incorrect_token_VK:
                resource_id = R.string.incorrect_token_VK;
                break;
            case incorrect_token_GP:
                resource_id = R.string.incorrect_token_GP;
                break;
            case incorrect_token:
                resource_id = R.string.incorrect_token;
                break;
            case incorrect_partner_address:
                resource_id = R.string.incorrect_partner_address;
                break;
            case cant_delete_last_partner_phone:
                resource_id = R.string.cant_delete_last_partner_phone;
                break;
            case incorrect_partner_title:
                resource_id = R.string.incorrect_partner_title;
                break;
            case incorrect_ad_timeout:
                resource_id = R.string.incorrect_ad_timeout;
                break;
            case incorrect_ad_info:
                resource_id = R.string.incorrect_ad_info;
                break;
            case item_incorrect_station:
                resource_id = R.string.item_incorrect_station;
                break;
            case image_not_found:
                resource_id = R.string.image_not_found;
                break;
            case cant_save_station_name:
                resource_id = R.string.cant_save_station_name;
                break;
            case apk_version_old:
                resource_id = R.string.apk_version_old;
                break;
            case same_sector:
                resource_id = R.string.same_sector;
                break;
            case time_interval:
                resource_id = R.string.time_interval;
                break;
            case ads_not_found:
                resource_id = R.string.ads_not_found;
                break;
            case incorrect_partner_email:
                resource_id = R.string.incorrect_partner_email;
                break;
                // Any code without a case here, including negative or unexpected server values,
                // comes back as its decimal text, e.g. 999 gives "999". That is returned before
                // the context is touched, so a null context is fine on this path.
                default:
                    return Short.toString(code);
        }
        // A null context still yields a usable result: the caller gets the number as text, e.g.
        // "101", instead of a NullPointerException. This lets the method run where no Context is
        // at hand.
        if(context==null || resource_id==0)
           return Short.toString(code);

        // Resolved through the context's resources, so the text follows the device locale current
        // at call time, not when the code was produced.
        return context.getResources().getString(resource_id);
    }
}
