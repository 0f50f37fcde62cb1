/*
 * The library's resource ids under their own class names (Strings, Drawables, Ids, Layouts, Colors,
 * Dimens), taken from the app's R, which aapt builds from src/main/res.
 */
package com.obmeria.playerlibrary;

import com.fantasy.fancyu.R;

/**
 * Holds only constants: each field copies the R field of the same name, grouped by resource type
 * into nested classes, so renaming or removing a resource stops this class from compiling. aapt
 * assigns these ids at build time, so they should not be stored or compared across builds.
 */
public final class PlayerResources {
    /**
     * These values are string resource ids, not text; pass them to getString to get the
     * characters, including for the pref_key_ entries.
     */
    public static final class Strings {
        public static final int a_cache = R.string.a_cache;
        public static final int fps = R.string.fps;
        public static final int lockscreen_transport_pause_description = R.string.lockscreen_transport_pause_description;
        public static final int lockscreen_transport_play_description = R.string.lockscreen_transport_play_description;
        public static final int lockscreen_transport_replay_description = R.string.lockscreen_transport_replay_description;
        public static final int player_toast_use_mobile_adapt_network = R.string.player_toast_use_mobile_adapt_network;
        public static final int player_toast_use_mobile_network = R.string.player_toast_use_mobile_network;
        public static final int pref_key_enable_background_play = R.string.pref_key_enable_background_play;
        public static final int pref_key_enable_detached_surface_texture = R.string.pref_key_enable_detached_surface_texture;
        public static final int pref_key_media_codec_handle_resolution_change = R.string.pref_key_media_codec_handle_resolution_change;
        public static final int pref_key_pixel_format = R.string.pref_key_pixel_format;
        public static final int pref_key_using_media_codec = R.string.pref_key_using_media_codec;
        public static final int pref_key_using_media_codec_auto_rotate = R.string.pref_key_using_media_codec_auto_rotate;
        public static final int pref_key_using_mediadatasource = R.string.pref_key_using_mediadatasource;
        public static final int pref_key_using_opensl_es = R.string.pref_key_using_opensl_es;
        public static final int v_cache = R.string.v_cache;
        public static final int vdec = R.string.vdec;
    }

    /**
     * Drawable resource ids as ints, not Drawable objects; they go to calls such as
     * setImageResource or ContextCompat.getDrawable.
     */
    public static final class Drawables {
        public static final int anim_pause_to_play = R.drawable.anim_pause_to_play;
        public static final int anim_play_to_pause = R.drawable.anim_play_to_pause;
        public static final int pause_btn_bg = R.drawable.pause_btn_bg;
        public static final int player_btn_enter_fullscreen = R.drawable.player_btn_enter_fullscreen;
        public static final int player_btn_exit_fullscreen = R.drawable.player_btn_exit_fullscreen;
        public static final int player_btn_replay_selector = R.drawable.player_btn_replay_selector;
        public static final int quality_selected = R.drawable.quality_selected;
        public static final int vector_pause_icon = R.drawable.vector_pause_icon;
        public static final int vector_play_icon = R.drawable.vector_play_icon;
    }

    /**
     * View ids for findViewById on inflated views; a lookup finds a view only in a tree whose
     * layout declares that id, and otherwise returns null.
     */
    public static final class Ids {
        public static final int alter_background_image = R.id.alter_background_image;
        public static final int btn_back = R.id.btn_back;
        public static final int control_buttons = R.id.control_buttons;
        public static final int control_container = R.id.control_container;
        public static final int ffwd = R.id.ffwd;
        public static final int lv_resolution = R.id.lv_resolution;
        public static final int mediacontroller_progress = R.id.mediacontroller_progress;
        public static final int next = R.id.next;
        public static final int pause = R.id.pause;
        public static final int player_resolution_item_name = R.id.player_resolution_item_name;
        public static final int player_retry = R.id.player_retry;
        public static final int prev = R.id.prev;
        public static final int resolution = R.id.resolution;
        public static final int rew = R.id.rew;
        public static final int rl_resolution_container = R.id.rl_resolution_container;
        public static final int screen_mode = R.id.screen_mode;
        public static final int time = R.id.time;
        public static final int time_current = R.id.time_current;
        public static final int title = R.id.title;
        public static final int top_container = R.id.top_container;
        public static final int top_menu_container = R.id.top_menu_container;
        public static final int top_shade = R.id.top_shade;
    }

    /**
     * Layout resource ids for LayoutInflater.inflate, each naming a layout file in res/layout.
     */
    public static final class Layouts {
        public static final int player_controller = R.layout.player_controller;
        public static final int player_error_layout = R.layout.player_error_layout;
        public static final int player_loading_layout = R.layout.player_loading_layout;
        /**
         * The field keeps the spelling of the layout file name, which it must match for R to have
         * the field.
         */
        public static final int player_resulution_list_item = R.layout.player_resulution_list_item;
        public static final int popup_resolution = R.layout.popup_resolution;
    }

    /**
     * Color resource ids, not ARGB values; resolve them through Resources or
     * ContextCompat.getColor before painting.
     */
    public static final class Colors {
        public static final int player_text_color = R.color.player_text_color;
        public static final int player_text_resolution_color = R.color.player_text_resolution_color;
    }

    /**
     * Dimension resource ids; getDimensionPixelSize turns each into pixels for the current display
     * density.
     */
    public static final class Dimens {
        public static final int player_control_button_height = R.dimen.player_control_button_height;
        public static final int player_control_button_height_fullscreen = R.dimen.player_control_button_height_fullscreen;
        public static final int player_control_button_width = R.dimen.player_control_button_width;
        public static final int player_control_button_width_fullscreen = R.dimen.player_control_button_width_fullscreen;
    }
}
