/*
 * Turns incoming push payloads into Android notifications for soccer match and player events.
 * treatNotification parses the JSON and drops repeated payloads by their "sec" key. It maps the
 * "tipo" string to a numeric code only while that event's preference is on, then checks per-match,
 * per-team, per-season or per-player bookmark settings before handing off to showNotification.
 * showNotification picks icon, title, body and progress bar, broadcasts a match update, skips
 * matches muted through muteMatch and goals recorded by goalDeleted, then posts the notification.
 * Seen "sec" keys and deleted goal ids live only in this instance, while muted matches persist in
 * SharedPreferences as a JSON object.
 */
package com.zennoria.soccer.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zennoria.Application;
import com.zennoria.soccer.Loader;
import com.zennoria.soccer.R;
import com.zennoria.soccer.database.SoccerDBUtil;
import com.cyvitia.CyrillicConverter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoccerNotifications {
    private static final String TAG = "Notifications";
    public final static String EXTRA_MATCH_UPDATE_ID = "com.zennoria.pro.soccer.match.info.MATCH_UPDATE";
    public final static String NOTIFICATIONS_CHANNEL = "events";
    /**
     * Codes 1 to 7 are match events; their value minus one is also the index into the per-item
     * JSON config array read by notifyOption.
     */
    private static final int NOTIFY_MATCH_LINEUP = 1;
    private static final int NOTIFY_MATCH_START = 2;
    private static final int NOTIFY_MATCH_END = 3;
    private static final int NOTIFY_GOAL_SCORED = 4;
    /**
     * Goal with scorer name; notifyOption maps it back to NOTIFY_GOAL_SCORED, so both share one
     * config slot, and it stays below 1000 so it is filtered as a match event.
     */
    private static final int NOTIFY_GOAL_SCORED_PLAYER = 401;
    private static final int NOTIFY_RED_CARD = 5;
    private static final int NOTIFY_MATCH_HALFTIME = 6;
    private static final int NOTIFY_MATCH_RESTART = 7;
    /**
     * Player events sit above 1000; treatNotification and showNotification use the 1000 boundary
     * to tell player codes from match codes.
     */
    private static final int NOTIFY_PLAYER_GOAL = 1001;
    private static final int NOTIFY_PLAYER_RED = 1002;
    private static final int NOTIFY_PLAYER_ASSIST = 1003;
    private static final int NOTIFY_PLAYER_YELLOW = 1004;
    private static final int NOTIFY_PLAYER_OWNGOAL = 1005;
    private static final int NOTIFY_PLAYER_PENALTYMISSED = 1006;
    private static final int NOTIFY_PLAYER_OUT = 1007;
    private static final int NOTIFY_PLAYER_IN = 1008;
    private static final int NOTIFY_PLAYER_INJURED = 1009;
    private static final int NOTIFY_PLAYER_LINED = 1010;
    private static final int NOTIFY_PLAYER_BENCH = 1011;
    private Context context;
    /**
     * "sec" values already handled by this instance; it only grows, so duplicates are caught for
     * the object's lifetime.
     */
    private ArrayList<String> notifieds = new ArrayList<>();
    /**
     * Goal ids reported through goalDeleted; created lazily, so null means none recorded yet.
     */
    private ArrayList<String> deletedGoals;

    public SoccerNotifications(Context context) {
        this.context = context;
    }

    /**
     * Builds the broadcast that marks a goal notification as dismissed; showNotification attaches
     * it as the delete intent of plain goal notifications.
     */
    public static Intent getGoalDeleteIntent(Context context, String goal_id) {
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        // Only the part before the first dot is kept, so "123.x" gives the suffix "123"; a
        // distinct action per match keeps the PendingIntents of different matches apart.
        intent.setAction("com.zennoria.pro.soccer.util.DELETE_GOAL." + goal_id.replaceAll("\\..*", ""));
        intent.putExtra("goal_id", goal_id);

        return intent;
    }

    /**
     * Records the "goal_id" extra so that a later goal-player notification for the same goal is
     * suppressed by showNotification.
     */
    public void goalDeleted(Bundle extras) {
        if (extras == null)
            return;

        if (deletedGoals == null)
            deletedGoals = new ArrayList<>();

        deletedGoals.add(extras.getString("goal_id"));
        if (Application.debug) Log.d(TAG, "debug: ws/ goal deleted " + extras.getString("goal_id"));
    }

    /**
     * Linear search by equals over the recorded ids.
     */
    private boolean isGoalDeleted(String goal_id) {
        boolean result = false;

        if (deletedGoals != null && deletedGoals.indexOf(goal_id) >= 0)
            result = true;

        if (Application.debug)
            Log.d(TAG, "debug: ws/ goal deleted=" + (result ? "yes" : "no"));

        return result;
    }

    /**
     * Stores the match id with value 1 in the "muted_matches" JSON and removes the shown
     * notification; isMutedMatch then blocks further notifications for that match.
     */
    public void muteMatch(SharedPreferences sp, Bundle extras) {
        if (extras == null)
            return;

        JSONObject muted_obj;

        if (Application.debug) Log.d(TAG, "debug: ws/ muting");

        try {
            // The id comes from the int extra "id_partido", which showNotification fills with the
            // match id; a missing extra reads as 0, giving the key "0".
            String id_match = extras.getInt("id_partido") + "";

            if (Application.debug) Log.d(TAG, "debug: ws/ " + id_match + " muting");

            // Va a almacenar el partido en el json de muteados
            muted_obj = new JSONObject(sp.getString("muted_matches", "{}"));
            muted_obj.put(id_match, 1);

            // commit writes synchronously, so the mute is already stored when the next
            // notification is checked.
            sp.edit().putString("muted_matches", muted_obj.toString()).commit();
            NotificationManager ntf_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels by the tag and id in the extras; the id equals the one passed to notify in
            // showNotification.
            ntf_manager.cancel(extras.getString("notification_tag"), extras.getInt("notification_id"));

            if (Application.debug) Log.d(TAG, "debug: ws/ " + id_match + " muted. Muted=" + muted_obj.toString());
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Sets an existing entry to 0 instead of removing it; isMutedMatch treats only the value 1 as
     * muted, and ids with no entry are left untouched.
     */
    public static void unMuteMatch(SharedPreferences sp, int id_partido) {
        JSONObject muted_obj;

        if (sp != null) {
            try {
                muted_obj = new JSONObject(sp.getString("muted_matches", ""));

                if (muted_obj.has(id_partido + ""))
                    muted_obj.put(id_partido + "", 0);

                sp.edit().putString("muted_matches", muted_obj.toString()).commit();

                if (Application.debug) Log.d(TAG, "debug: ws/ " + id_partido + " unmuted. Muted=" + muted_obj.toString());
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Any parse failure or a missing entry yields false, so notifications are shown unless the
     * match is explicitly stored with 1.
     */
    private boolean isMutedMatch(SharedPreferences sp, Integer id_partido) {
        boolean result = false;
        Integer is_muted = 0;

        if (sp != null) {
            try {
                JSONObject muted_matches = new JSONObject(sp.getString("muted_matches", ""));
                is_muted = muted_matches.optInt(id_partido + "", 0);

                if (Application.debug) Log.d(TAG, "debug: ws/ " + id_partido + " muted=" + is_muted);
                result = is_muted == 1;
            } catch (Exception ignored) {
                if (Application.debug) ignored.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    /**
     * Tri-state result: null when the item has no notification bookmark, false when its config
     * array turns this event off, true otherwise. The caller uses null to fall back to the next,
     * broader item.
     */
    private Boolean notifyOption(SoccerDBUtil sdb, SharedPreferences sp, String schedule_type, int id, int notify_type) {
        if (notify_type == NOTIFY_GOAL_SCORED_PLAYER)
            notify_type = NOTIFY_GOAL_SCORED;

        try {
            // Being bookmarked without notifications counts as "no opinion", letting team or
            // season settings decide.
            if (!sdb.getBookmarkNotifica(schedule_type, id))
                return null;

            String sp_name = SoccerUtils.calcNotificationConfigKey(schedule_type, id);
            JSONArray config = new JSONArray(sp.getString(sp_name, "[]"));

            // An empty array means every event is on, and a missing index defaults to true.
            // Example: red card (5) reads index 4; a false there returns false.
            if (config.length() > 0 && !config.optBoolean(notify_type - 1, true))
                return false;
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return true;
    }

    /**
     * Entry point for a raw push payload: filters it through global, per-type and bookmark
     * settings and shows it only if a non-zero code survives.
     */
    public void treatNotification(SharedPreferences sp, String notif_info) {
        JSONObject datos;
        JSONObject partido;
        int tipo = 0;

        // Master switch; when off nothing is parsed or deduplicated.
        if (!sp.getBoolean("notifications_service", true))
            return;

        SoccerDBUtil sdb = null;

        try {
            // If the database helper cannot be created, sdb stays null and later bookmark lookups
            // fail inside their own try blocks.
            sdb = new SoccerDBUtil(context);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        try {
            JSONObject notification = new JSONObject(notif_info);
            datos = notification.getJSONObject("data");

            // Evita servicios repetidos
            String sec = datos.optString("sec");

            // An empty "sec" skips deduplication, so such payloads are never treated as repeats.
            if (!sec.equals("")) {
                if (notifieds.contains(sec))
                    return;

                notifieds.add(sec);
            }

            int time = datos.optInt("time");

            if (Application.debug) Log.d(TAG, "timemillis=" + (System.currentTimeMillis() / 1000) + " time=" + time);

            // Each type needs its preference on (default true); a type that is unknown or switched
            // off leaves tipo at 0 and nothing is shown. "test" only maps to a start notification
            // in debug builds.
            if (datos.getString("tipo").equals("test") && Application.debug) {
                tipo = NOTIFY_MATCH_START;
            } else if (datos.getString("tipo").equals("lineup") && sp.getBoolean("notify_match_lineup", true)) {
                tipo = NOTIFY_MATCH_LINEUP;
            } else if (datos.getString("tipo").equals("start") && sp.getBoolean("notify_match_start", true)) {
                tipo = NOTIFY_MATCH_START;
            } else if (datos.getString("tipo").equals("halftime") && sp.getBoolean("notify_match_halftime", true)) {
                tipo = NOTIFY_MATCH_HALFTIME;
            } else if (datos.getString("tipo").equals("restart") && sp.getBoolean("notify_match_restart", true)) {
                tipo = NOTIFY_MATCH_RESTART;
            } else if (datos.getString("tipo").equals("finish") && sp.getBoolean("notify_match_finish", true)) {
                tipo = NOTIFY_MATCH_END;
            } else if (datos.getString("tipo").equals("goal") && sp.getBoolean("notify_match_goal", true)) {
                tipo = NOTIFY_GOAL_SCORED;
            } else if (datos.getString("tipo").equals("goal-player") && sp.getBoolean("notify_match_goal", true)) {
                tipo = NOTIFY_GOAL_SCORED_PLAYER;
            } else if (datos.getString("tipo").equals("red") && sp.getBoolean("notify_match_redcard", true)) {
                tipo = NOTIFY_RED_CARD;
            // Notificaciones de jugadores
            } else if (datos.getString("tipo").equals("player-goal") && sp.getBoolean("notify_player_goal", true)) {
                tipo = NOTIFY_PLAYER_GOAL;
            } else if (datos.getString("tipo").equals("player-red") && sp.getBoolean("notify_player_red", true)) {
                tipo = NOTIFY_PLAYER_RED;
            } else if (datos.getString("tipo").equals("player-assist") && sp.getBoolean("notify_player_assist", true)) {
                tipo = NOTIFY_PLAYER_ASSIST;
            } else if (datos.getString("tipo").equals("player-yellow") && sp.getBoolean("notify_player_yellow", true)) {
                tipo = NOTIFY_PLAYER_YELLOW;
            } else if (datos.getString("tipo").equals("player-owngoal") && sp.getBoolean("notify_player_owngoal", true)) {
                tipo = NOTIFY_PLAYER_OWNGOAL;
            } else if (datos.getString("tipo").equals("player-penaltymissed") && sp.getBoolean("notify_player_penaltymissed", true)) {
                tipo = NOTIFY_PLAYER_PENALTYMISSED;
            } else if (datos.getString("tipo").equals("player-out") && sp.getBoolean("notify_player_out", true)) {
                tipo = NOTIFY_PLAYER_OUT;
            } else if (datos.getString("tipo").equals("player-in") && sp.getBoolean("notify_player_in", true)) {
                tipo = NOTIFY_PLAYER_IN;
            } else if (datos.getString("tipo").equals("player-injured") && sp.getBoolean("notify_player_injured", true)) {
                tipo = NOTIFY_PLAYER_INJURED;
            } else if (datos.getString("tipo").equals("player-lined") && sp.getBoolean("notify_player_lined", true)) {
                tipo = NOTIFY_PLAYER_LINED;
            } else if (datos.getString("tipo").equals("player-bench") && sp.getBoolean("notify_player_bench", true)) {
                tipo = NOTIFY_PLAYER_BENCH;
            }

            // Match notifications
            if (tipo > 0 && tipo < 1000) {
                try {
                    partido = datos.getJSONObject("partido");
                    // Resolution order: the match itself, then the first team, the second team,
                    // and finally the season. The first non-null answer wins, with the two teams
                    // combined as below.
                    Boolean notify = notifyOption(sdb, sp, "match", partido.getInt("id"), tipo);

                    // Un equipo
                    if (notify == null) {
                        Boolean notify_team1 = notifyOption(sdb, sp, "team", partido.getInt("id_equipo_1"), tipo);
                        notify = notify_team1;

                        // Otro equipo
                        if (notify == null || !notify) {
                            // Example: team 1 false and team 2 null gives false and the season is
                            // not consulted; team 1 null and team 2 null leaves null, so the
                            // season decides; team 1 true never asks team 2.
                            notify = notifyOption(sdb, sp, "team", partido.getInt("id_equipo_2"), tipo);

                            // Si el primer equipo lo ha desactivado, solo cuenta un sí explícito
                            if (notify_team1 != null)
                                notify = notify != null && notify;
                        }

                        // Liga
                        if (notify == null)
                            notify = notifyOption(sdb, sp, "season", partido.getInt("id_torneo"), tipo);
                    }

                    // No answer at any level means nobody bookmarked this match, so it is dropped.
                    if (notify == null || !notify)
                        tipo = 0;
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }

            // Jugador marcado
            if (tipo > 1000) {
                // Player notifications require the pro flag and a notification bookmark on the
                // player "pid"; a lookup error leaves tipo unchanged.
                if (!Application.proVersion)
                    tipo = 0;
                else {
                    try {
                        if (!sdb.getBookmarkNotifica("player", datos.getInt("pid")))
                            tipo = 0;
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }
            }

            if (tipo != 0)
                showNotification(tipo, datos, sp, sdb);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Builds and posts one notification. Its id is the match id for match events and the negated
     * "pid" for player events, so a new event replaces the previous one for the same match or
     * player.
     */
    private void showNotification(int tipo, JSONObject datos, SharedPreferences sp, SoccerDBUtil sdb) {
        // Get notification manager
        NotificationManager ntf_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = "";
        String body = "";
        String minuto = "";
        int notificationId;
        JSONObject partido;
        String lineup_date = "";
        int small_icon = 0;

        CyrillicConverter conv = null;
        boolean uses_cyrillic;

        if (Application.debug) Log.d("debug_gcm", "debug: notification=" + datos.toString());
        // When Cyrillic output is enabled, server texts and the body built here are converted;
        // bodies taken from string resources are not.
        uses_cyrillic = Application.getToCyrillic(context);

        if (uses_cyrillic)
            conv = Application.getConverter(context);

        boolean icono = false;

        // Sets icon and title per code; icono marks the codes that get a match-minute progress
        // bar.
        switch(tipo) {
            case 0:
            default:
                if (Application.debug) Log.d("debug_gcm", "debug: unknown notification id");
                return;
            case NOTIFY_MATCH_LINEUP:
                small_icon = R.drawable.ic_ntf_lineup;
                title = context.getString(R.string.notify_match_lineup);
            break;
            case NOTIFY_MATCH_START:
                small_icon = R.drawable.ic_ntf_start;
                title = context.getString(R.string.notify_match_start);
            break;
            case NOTIFY_MATCH_HALFTIME:
                small_icon = R.drawable.ic_ntf_halftime;
                title = context.getString(R.string.notify_match_halftime);
            break;
            case NOTIFY_MATCH_RESTART:
                small_icon = R.drawable.ic_ntf_start;
                title = context.getString(R.string.notify_match_restart);
            break;
            case NOTIFY_MATCH_END:
                small_icon = R.drawable.ic_ntf_referee;
                title = context.getString(R.string.notify_match_finish);
            break;
            // Falls through into the goal case on purpose to share its icon and progress bar; the
            // scorer name is appended only when present and non-empty.
            case NOTIFY_GOAL_SCORED_PLAYER:
                title = context.getString(R.string.notify_match_goal);
                if (datos.has("jugador") && !datos.optString("jugador").equals(""))
                    title = title + " - " + datos.optString("jugador");
            case NOTIFY_GOAL_SCORED:
                // Guard so the fall-through does not overwrite the title with the scorer name.
                if (tipo == NOTIFY_GOAL_SCORED)
                    title = context.getString(R.string.notify_match_goal);

                small_icon = R.drawable.ic_ntf_goal;
                icono = true;
            break;
            case NOTIFY_RED_CARD:
                // Red cards and all player events take their title from the server text "texto".
                title = datos.optString("texto");

                if (conv != null)
                    title = conv.toCyrillic(title);

                small_icon = R.drawable.ic_ntf_red;
                icono = true;
            break;
            // Notificaciones para jugadores
            case NOTIFY_PLAYER_GOAL:
                title = datos.optString("texto");

                if (conv != null)
                    title = conv.toCyrillic(title);

                small_icon = R.drawable.ic_ntf_goal;
                icono = true;
            break;
            case NOTIFY_PLAYER_RED:
                title = datos.optString("texto");

                if (conv != null)
                    title = conv.toCyrillic(title);

                body = context.getString(R.string.notify_player_red);
                small_icon = R.drawable.ic_ntf_red;
                icono = true;
            break;
            case NOTIFY_PLAYER_ASSIST:
                title = datos.optString("texto");

                if (conv != null)
                    title = conv.toCyrillic(title);

                body = context.getString(R.string.notify_player_assist);
                small_icon = R.drawable.ic_ntf_shot;
                icono = true;
            break;
            case NOTIFY_PLAYER_YELLOW:
                title = datos.optString("texto");

                if (conv != null)
                    title = conv.toCyrillic(title);

                body = context.getString(R.string.notify_player_yellow);
                small_icon = R.drawable.ic_ntf_yellow;
                icono = true;
            break;
            case NOTIFY_PLAYER_OWNGOAL:
                title = datos.optString("texto");

                if (conv != null)
                    title = conv.toCyrillic(title);

                body = context.getString(R.string.notify_player_owngoal);
                small_icon = R.drawable.ic_ntf_owngoal;
                icono = true;
            break;
            case NOTIFY_PLAYER_PENALTYMISSED:
                title = datos.optString("texto");

                if (conv != null)
                    title = conv.toCyrillic(title);

                body = context.getString(R.string.notify_player_penaltymissed);
                small_icon = R.drawable.ic_ntf_penaltymissed;
                icono = true;
            break;
            case NOTIFY_PLAYER_OUT:
                title = datos.optString("texto");

                if (conv != null)
                    title = conv.toCyrillic(title);

                body = context.getString(R.string.notify_player_out);
                small_icon = R.drawable.ic_ntf_out;
                icono = true;
            break;
            case NOTIFY_PLAYER_IN:
                title = datos.optString("texto");

                if (conv != null)
                    title = conv.toCyrillic(title);

                body = context.getString(R.string.notify_player_in);
                small_icon = R.drawable.ic_ntf_in;
                icono = true;
            break;
            case NOTIFY_PLAYER_INJURED:
                title = datos.optString("texto");

                if (conv != null)
                    title = conv.toCyrillic(title);

                body = context.getString(R.string.notify_player_injured);
                small_icon = R.drawable.ic_ntf_injured;
                icono = true;
            break;
            case NOTIFY_PLAYER_LINED:
                title = datos.optString("texto");

                if (conv != null)
                    title = conv.toCyrillic(title);

                small_icon = R.drawable.ic_ntf_lined;
            break;
            case NOTIFY_PLAYER_BENCH:
                title = datos.optString("texto");

                if (conv != null)
                    title = conv.toCyrillic(title);

                small_icon = R.drawable.ic_ntf_bench;
            break;
        }

        // Build body
        try {
            // A missing "partido" throws JSONException, which is caught at the end, so nothing is
            // posted.
            partido = datos.getJSONObject("partido");

            // The update broadcast goes out before the mute check, so listeners refresh even for
            // muted matches.
            broadcastMatchUpdate(partido.optInt("id"));

            // Verifica si el usuario ha silenciado el partido
            if (isMutedMatch(sp, partido.getInt("id")))
                return;

            String goal_id = null;

            // Example: match 123 with texto "x" gives "123.x"; getGoalDeleteIntent reduces it to
            // "123" for the action.
            if (tipo == NOTIFY_GOAL_SCORED || tipo == NOTIFY_GOAL_SCORED_PLAYER)
                goal_id = partido.getInt("id") + "." + datos.getString("texto");

            // Si el gol ha sido borrado antes
            if (tipo == NOTIFY_GOAL_SCORED_PLAYER && isGoalDeleted(goal_id))
                return;

            if (tipo > 1000)
                notificationId = -datos.getInt("pid");
            else
                notificationId = partido.getInt("id");

            // A body set in the switch is kept; otherwise it is built from the match data, here
            // with goals as "texto, Team1 - Team2".
            if (body.equals("")) {
                if (tipo == NOTIFY_GOAL_SCORED || tipo == NOTIFY_GOAL_SCORED_PLAYER) {
                    body = datos.getString("texto") + ", " + partido.getString("equipo_1") + " - "
                            + partido.getString("equipo_2");
                } else if (tipo == NOTIFY_MATCH_LINEUP) {
                    SoccerDateUtil dateUtil = new SoccerDateUtil(context);
                    lineup_date = dateUtil.dateLocalHour(partido.getString("fecha"), partido.getString("hora"));

                    body = lineup_date + ", " + partido.getString("equipo_1") + " - "
                            + partido.getString("equipo_2");
                } else if (tipo == NOTIFY_PLAYER_LINED) {
                    body = context.getString(R.string.notify_player_lined) + ". "
                            + partido.getString("equipo_1") + " - " + partido.getString("equipo_2");
                } else if (tipo == NOTIFY_PLAYER_BENCH) {
                    body = context.getString(R.string.notify_player_bench) + ". "
                            + partido.getString("equipo_1") + " - " + partido.getString("equipo_2");
                } else {
                    String resultado = partido.getString("resultado");

                    // Example: resultado "2:1" becomes "2-1, Team1 - Team2".
                    body = resultado.replace(':', '-') + ", " + partido.getString("equipo_1") + " - "
                            + partido.getString("equipo_2");
                }

                if (conv != null)
                    body = conv.toCyrillic(body);
            }

            // max stays 0 unless a minute is recognised, and then no progress bar is added.
            int progress = 0, max = 0;

            if (icono) {
                try {
                    // Examples: "67'" gives 67 of 90, "45+2" gives 45 of 90, "HT" 45 of 90, "ET1"
                    // 105 of 120, "ET2" or "PEN" 120 of 120. A value that fails to parse leaves no
                    // bar.
                    minuto = partido.getString("minuto");

                    // Minuto normal
                    if (minuto.contains("'")) {
                        // Minutos normales
                        progress = Integer.valueOf(minuto.replace("'", ""));
                        max = 90;
                    } else if (minuto.contains("+")) {
                        // Minutos del descuento
                        progress = Integer.valueOf(minuto.substring(0, minuto.indexOf("+")));
                        max = 90;
                    } else if (minuto.equals("FT")) {
                        // Termino normal
                        progress = 90;
                        max = 90;
                    } else if (minuto.equals("HT")) {
                        // Descanso
                        progress = 45;
                        max = 90;
                    } else if (minuto.equals("ET1")) {
                        // Descanso primera parte prórroga
                        progress = 105;
                        max = 120;
                    } else if (minuto.equals("ET2") || minuto.equals("PEN")) {
                        // Descanso segunda parte prórroga y penaltis
                        progress = max = 120;
                    }
                } catch (Exception ignored) {}
            }

            NotificationCompat.Builder ntf_builder = new NotificationCompat.Builder(context, NOTIFICATIONS_CHANNEL)
                        .setSmallIcon(small_icon)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            if (max != 0)
                ntf_builder.setProgress(max, progress, false);

            // Silenciar con Android >=4.1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && tipo < 1000 && tipo != NOTIFY_MATCH_END) {
                Intent mute_match_intent = new Intent(context, NotificationActionReceiver.class);
                mute_match_intent.setAction("com.zennoria.pro.soccer.util.MUTE_MATCH." + notificationId);
                // El broadcast se recibe en NotificationActionReceiver
                mute_match_intent.putExtra("notification_id", notificationId);
                // For match events notificationId is the match id, which muteMatch reads back as
                // "id_partido".
                mute_match_intent.putExtra("id_partido", notificationId);

                // The request code and the per-match action keep PendingIntents of different
                // matches separate; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
                PendingIntent bcastIntent = PendingIntent.getBroadcast(context, notificationId, mute_match_intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                ntf_builder.addAction(R.drawable.ic_ntf_mute, context.getString(R.string.notify_mute_match), bcastIntent);
            }

            if (tipo == NOTIFY_GOAL_SCORED) {
                Intent delete_broadcast = getGoalDeleteIntent(context, goal_id);

                // Swiping away a plain goal notification broadcasts its goal id, so the later
                // scorer notification for that goal is skipped.
                ntf_builder.setDeleteIntent(PendingIntent.getBroadcast(context, notificationId, delete_broadcast, PendingIntent.FLAG_ONE_SHOT));
            }

            // Tapping opens Loader with the full match JSON; the per-id action keeps one
            // PendingIntent per notification id.
            Intent notification_intent = new Intent(context, Loader.class);
            notification_intent.setAction("com.zennoria.pro.soccer.loader.SHOW_MATCH." + notificationId);
            notification_intent.putExtra("com.zennoria.pro.soccer.loader.JSON_MATCH_DATA", partido.toString());

            // Intent para borrar del servicio gol si ha sido marcado
            if (tipo == NOTIFY_GOAL_SCORED)
                notification_intent.putExtra("goal_id", goal_id);

            notification_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ntf_builder.setContentIntent(PendingIntent.getActivity(context, notificationId,
                    notification_intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
            ntf_builder.setAutoCancel(true);

            // Choose sound
            Notification ntf = ntf_builder.build();

            // Before Android 8 sound, vibration and lights are set on the notification itself;
            // from 8 on the channel controls them and this block is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Starts from no defaults; vibration then replaces this value, and lights are
                // always added on top.
                ntf.defaults = 0;

                // Vibracion
                if (datos.optInt("vibrar") == 1 && sp.getBoolean("notifications_vibration", true))
                    ntf.defaults = Notification.DEFAULT_VIBRATE;

                ntf.defaults = ntf.defaults | Notification.DEFAULT_LIGHTS;

                // Sonido
                if (sp.getBoolean("notifications_sound", true)) {
                    // Sonido por defecto
                    if (sp.getInt("notifications_sound_option", 1) != 1) {
                        // Any sound option other than 1 uses the system default sound for every
                        // event.
                        ntf.defaults = ntf.defaults | Notification.DEFAULT_SOUND;
                    } else {
                        // Sonido propio de cada notificación
                        switch (tipo) {
                            // With option 1, goals, start/end and red cards use bundled sounds
                            // taken as android.resource URIs of this package; everything else
                            // falls back to the default sound.
                            case NOTIFY_GOAL_SCORED:
                            case NOTIFY_GOAL_SCORED_PLAYER:
                                ntf.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_goal);
                                break;
                            case NOTIFY_MATCH_END:
                            case NOTIFY_MATCH_START:
                                ntf.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_whistle);
                                break;
                            case NOTIFY_RED_CARD:
                                ntf.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification_redcard);
                                break;
                            // Sonido para las demás notificaciones
                            default:
                                ntf.defaults = ntf.defaults | Notification.DEFAULT_SOUND;
                                break;
                        }
                    }
                }
            }

            // Cancelling first makes a repeated id re-alert instead of silently updating the
            // existing notification.
            ntf_manager.cancel(notificationId);
            ntf_manager.notify(notificationId, ntf);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Implicit broadcast carrying the match id under EXTRA_MATCH_UPDATE_ID for any receiver
     * registered for this action.
     */
    private void broadcastMatchUpdate(int id_partido) {
        Intent intent = new Intent();

        intent.setAction("com.zennoria.ACTION_MATCH_UPDATE");
        intent.putExtra(EXTRA_MATCH_UPDATE_ID, id_partido);
        context.sendBroadcast(intent);
    }
}
