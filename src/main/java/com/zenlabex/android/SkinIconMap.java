/*
 * Resolves skin icon keys, strings such as "skin:iconAlbum", to Android drawable resource ids
 * through a lookup table that the constructor fills once, and offers static tests that sort such
 * strings by prefix or by exact name. A caller builds a SkinIconMap, then calls getIconId with a
 * key and an optional dark-theme flag. The flag appends "_dark" to the key before the lookup, so
 * under the dark theme only keys that have a "_dark" entry resolve. The static tests need no
 * instance and never touch the table; isNonPlayableSkinIcon combines isSkinKey with
 * isPlayableIcon. A string that is not a skin key yields resource id 0, and a skin key with no
 * entry yields the icon_missing drawable.
 */
package com.zenlabex.android;

import android.text.TextUtils;

import com.zenlabex.android.utils.LogUtils;

import java.util.HashMap;

import us.bridanix.android.R;

/**
 * Each instance owns its own table, and the constructor picks one of two player-icon sets when the
 * instance is built. If useServiceLogoIcons would later return a different value, an existing
 * instance keeps the set it chose at construction.
 */
public class SkinIconMap {
    private static final String logTag = LogUtils.tagFor(SkinIconMap.class);

    /**
     * Keys are exact, case-sensitive strings and values are R.drawable ids. The constructor is the
     * only code that writes the table, and getIconId is the only code that reads it. Several keys
     * can share one drawable; for example, "skin:iconZoneDen" and "skin:iconZoneFamilyRoom" both
     * map to icon_zones_family_room. A second put for a key already present replaces the earlier
     * value, so the last put wins.
     */
    private final HashMap<String, Integer> iconIds = new HashMap<String, Integer>();

    /**
     * Fills the table in groups: service logos, service icons, toolbar tabs, grid tiles, player
     * icons, browse categories, settings, zones with their dark copies, playable items, setup
     * images and wifi signal states. The constructor calls NuvoApplication.getInstance(), so it
     * depends on that instance existing when a SkinIconMap is built.
     */
    public SkinIconMap() {
        iconIds.put("skin:logoLibrary", R.drawable.icon_music_library);
        iconIds.put("skin:logoDeezer", R.drawable.logo_services_deezer);
        iconIds.put("skin:logoPandora", R.drawable.logo_services_pandora);
        iconIds.put("skin:logoRhapsody", R.drawable.logo_services_rhapsody);
        iconIds.put("skin:logoSirius", R.drawable.logo_services_siriusxm);
        iconIds.put("skin:logoSirius2", R.drawable.logo_services_siriusxm2);
        iconIds.put("skin:logoTuneIn", R.drawable.logo_services_tunein);
        iconIds.put("skin:logoNapster", R.drawable.logo_services_napster);
        iconIds.put("skin:logoIHeart", R.drawable.logo_services_iheart);
        iconIds.put("skin:logoAlexa", R.drawable.logo_services_alexa);
        iconIds.put("skin:logoArtik", R.drawable.logo_services_artik);
        iconIds.put("skin:logoBridanixCloud", R.drawable.logo_services_bridanix_cloud);
        // Each key in this group starts with "skin:logo", so isLogo returns true for all of them.
        iconIds.put("skin:logoAmazonMusic", R.drawable.logo_services_amazon_music);

        iconIds.put("skin:iconDeezer", R.drawable.logo_services_deezer_icon);
        iconIds.put("skin:iconPandora", R.drawable.logo_services_pandora_icon);
        iconIds.put("skin:iconRhapsody", R.drawable.logo_services_rhapsody_icon);
        iconIds.put("skin:iconSirius", R.drawable.logo_services_siriusxm_icon);
        iconIds.put("skin:iconSirius2", R.drawable.logo_services_siriusxm2_icon);
        iconIds.put("skin:iconTuneIn", R.drawable.logo_services_tunein_icon);
        iconIds.put("skin:iconNapster", R.drawable.logo_services_napster_icon);
        iconIds.put("skin:iconIHeart", R.drawable.logo_services_iheart_icon);
        iconIds.put("skin:iconBluetooths", R.drawable.logo_services_bluetooth_icon);
        iconIds.put("skin:iconLineIns", R.drawable.logo_services_linein_icon);
        iconIds.put("skin:iconSpotify", R.drawable.logo_services_spotify_icon);
        iconIds.put("skin:iconAlexa", R.drawable.logo_services_alexa_icon);
        iconIds.put("skin:iconAmazonMusic", R.drawable.logo_services_amazon_music_icon);

        iconIds.put("skin:iconDeezerTab", R.drawable.library_toolbar_deezer);
        iconIds.put("skin:iconPandoraTab", R.drawable.library_toolbar_pandora);
        iconIds.put("skin:iconRhapsodyTab", R.drawable.library_toolbar_rhapsody);
        iconIds.put("skin:iconSiriusTab", R.drawable.library_toolbar_siriusxm);
        iconIds.put("skin:iconSirius2Tab", R.drawable.library_toolbar_siriusxm2);
        iconIds.put("skin:iconTuneInTab", R.drawable.library_toolbar_tunein);
        iconIds.put("skin:iconLibraryTab", R.drawable.library_toolbar_library);
        iconIds.put("skin:iconMobileTab", R.drawable.library_toolbar_mobile);
        iconIds.put("skin:iconBluetoothsTab", R.drawable.library_toolbar_bluetooth);
        iconIds.put("skin:iconLineInsTab", R.drawable.library_toolbar_linein);
        iconIds.put("skin:iconAddServiceTab", R.drawable.library_toolbar_addservice);
        iconIds.put("skin:iconNapsterTab", R.drawable.library_toolbar_napster);
        iconIds.put("skin:iconIHeartTab", R.drawable.library_toolbar_iheart);
        iconIds.put("skin:iconSpotifyTab", R.drawable.library_toolbar_spotify);
        // This is the only key with the "controllerSkin:" prefix. isSkinKey accepts that prefix,
        // so getIconId can resolve it. isLogo, isBusyIcon and the other "skin:" prefix tests
        // return false for it.
        iconIds.put("controllerSkin:iconMoreTab", R.drawable.library_toolbar_more);
        iconIds.put("skin:iconTop10Tab", R.drawable.library_toolbar_top10);
        iconIds.put("skin:iconDmsTab", R.drawable.library_toolbar_dlna);
        // The Amazon Music tab key, the Amazon Music grid key and the Amazon Music player key in
        // both branches below all map to logo_services_amazon_music_icon. Its appearance therefore
        // does not depend on the useServiceLogoIcons branch.
        iconIds.put("skin:iconAmazonMusicTab", R.drawable.logo_services_amazon_music_icon);

        iconIds.put("skin:iconPandoraGrid", R.drawable.icon_tabbar_pandora);
        iconIds.put("skin:iconRhapsodyGrid", R.drawable.icon_tabbar_rhapsody);
        iconIds.put("skin:iconSiriusGrid", R.drawable.icon_tabbar_siriusxm);
        iconIds.put("skin:iconSirius2Grid", R.drawable.icon_tabbar_siriusxm2);
        iconIds.put("skin:iconTuneInGrid", R.drawable.icon_tabbar_tunein);
        iconIds.put("skin:iconLibraryGrid", R.drawable.icon_tabbar_library);
        iconIds.put("skin:iconBluetoothsGrid", R.drawable.icon_tabbar_bluetooth);
        iconIds.put("skin:iconLineInsGrid", R.drawable.icon_tabbar_linein);
        iconIds.put("skin:iconAddServiceGrid", R.drawable.icon_tabbar_addservice);
        iconIds.put("skin:iconNapsterGrid", R.drawable.icon_tabbar_napster);
        iconIds.put("skin:iconAlexaGrid", R.drawable.icon_tabbar_alexa);
        iconIds.put("skin:iconAmazonMusicGrid", R.drawable.logo_services_amazon_music_icon);

        // Both branches put the same sixteen player keys, so each player key exists whichever
        // branch runs. Only the drawables differ: this branch uses the logo_services_*_icon set
        // and the other uses the icon_tabbar_* set.
        if (NuvoApplication.getInstance().useServiceLogoIcons()) {
            iconIds.put("skin:iconLibraryPlayer", R.drawable.logo_services_library_icon);
            iconIds.put("skin:iconMobilePlayer", R.drawable.logo_services_mobile_icon);
            iconIds.put("skin:iconDeezerPlayer", R.drawable.logo_services_deezer_icon);
            iconIds.put("skin:iconPandoraPlayer", R.drawable.logo_services_pandora_icon);
            iconIds.put("skin:iconRhapsodyPlayer", R.drawable.logo_services_rhapsody_icon);
            iconIds.put("skin:iconTuneInPlayer", R.drawable.logo_services_tunein_icon);
            iconIds.put("skin:iconBluetoothsPlayer", R.drawable.logo_services_bluetooth_icon);
            iconIds.put("skin:iconLineInsPlayer", R.drawable.logo_services_linein_icon);
            iconIds.put("skin:iconSiriusPlayer", R.drawable.logo_services_siriusxm_icon);
            iconIds.put("skin:iconSirius2Player", R.drawable.logo_services_siriusxm2_icon);
            iconIds.put("skin:iconNapsterPlayer", R.drawable.logo_services_napster_icon);
            iconIds.put("skin:iconIHeartPlayer", R.drawable.logo_services_iheart_icon);
            iconIds.put("skin:iconSpotifyPlayer", R.drawable.logo_services_spotify_icon);
            iconIds.put("skin:iconDmsPlayer", R.drawable.logo_services_dlna_icon);
            iconIds.put("skin:iconAlexaPlayer", R.drawable.logo_services_alexa_icon);
            iconIds.put("skin:iconAmazonMusicPlayer", R.drawable.logo_services_amazon_music_icon);
        }
        else {
            iconIds.put("skin:iconLibraryPlayer", R.drawable.icon_tabbar_library);
            iconIds.put("skin:iconMobilePlayer", R.drawable.icon_tabbar_mobile);
            iconIds.put("skin:iconDeezerPlayer", R.drawable.icon_tabbar_deezer);
            iconIds.put("skin:iconPandoraPlayer", R.drawable.icon_tabbar_pandora);
            iconIds.put("skin:iconRhapsodyPlayer", R.drawable.icon_tabbar_rhapsody);
            iconIds.put("skin:iconTuneInPlayer", R.drawable.icon_tabbar_tunein);
            iconIds.put("skin:iconBluetoothsPlayer", R.drawable.icon_tabbar_bluetooth);
            iconIds.put("skin:iconLineInsPlayer", R.drawable.icon_tabbar_linein);
            iconIds.put("skin:iconSiriusPlayer", R.drawable.icon_tabbar_siriusxm);
            iconIds.put("skin:iconSirius2Player", R.drawable.icon_tabbar_siriusxm2);
            iconIds.put("skin:iconNapsterPlayer", R.drawable.icon_tabbar_napster);
            iconIds.put("skin:iconIHeartPlayer", R.drawable.icon_tabbar_iheart);
            iconIds.put("skin:iconSpotifyPlayer", R.drawable.icon_tabbar_spotify);
            iconIds.put("skin:iconDmsPlayer", R.drawable.icon_tabbar_dlna);
            iconIds.put("skin:iconAlexaPlayer", R.drawable.icon_tabbar_alexa);
            iconIds.put("skin:iconAmazonMusicPlayer", R.drawable.logo_services_amazon_music_icon);
        }

        // Browse-category icons. Different keys can share a drawable; for example,
        // "skin:iconSongs" and "skin:iconTuneInMusic" both resolve to icon_services_music.
        iconIds.put("skin:iconArtists", R.drawable.icon_services_artists);
        iconIds.put("skin:iconAlbums", R.drawable.icon_services_albums);
        iconIds.put("skin:iconSongs", R.drawable.icon_services_music);
        iconIds.put("skin:iconComposers", R.drawable.icon_services_composers);
        iconIds.put("skin:iconGenres", R.drawable.icon_services_genres);
        iconIds.put("skin:iconPlaylists", R.drawable.icon_services_playlists);
        iconIds.put("skin:iconFolders", R.drawable.icon_services_folder);
        iconIds.put("skin:iconWarning", R.drawable.icon_warning);

        iconIds.put("skin:iconPandoraQuickmix", R.drawable.icon_services_shuffle);
        iconIds.put("skin:iconPandoraGenreStations", R.drawable.icon_services_newgenre);

        iconIds.put("skin:iconCharts", R.drawable.icon_services_charts);
        iconIds.put("skin:iconRadio", R.drawable.icon_services_radio);
        iconIds.put("skin:iconLibrary", R.drawable.icon_services_library);
        iconIds.put("skin:iconNew", R.drawable.icon_services_newreleases);
        iconIds.put("skin:iconRhapsodyStaffPicks", R.drawable.icon_services_picks);

        iconIds.put("skin:iconTuneInMyPresets", R.drawable.icon_services_mystations);
        iconIds.put("skin:iconTuneInLocalRadio", R.drawable.icon_services_local);
        iconIds.put("skin:iconTuneInMusic", R.drawable.icon_services_music);
        iconIds.put("skin:iconTuneInTalk", R.drawable.icon_services_talk);
        iconIds.put("skin:iconTuneInSports", R.drawable.icon_services_sports);
        iconIds.put("skin:iconTuneInByLocation", R.drawable.icon_services_location);
        iconIds.put("skin:iconTuneInByLanguage", R.drawable.icon_services_language);
        iconIds.put("skin:iconTuneInPodcasts", R.drawable.icon_services_podcasts);

        iconIds.put("skin:iconDeezerPicks", R.drawable.icon_services_picks);
        iconIds.put("skin:iconDeezerRecommendations", R.drawable.icon_services_recommended);
        iconIds.put("skin:iconDeezerCharts", R.drawable.icon_services_charts);
        iconIds.put("skin:iconDeezerRadio", R.drawable.icon_services_radio);
        iconIds.put("skin:iconDeezerArtists", R.drawable.icon_services_artists);
        iconIds.put("skin:iconDeezerAlbums", R.drawable.icon_services_albums);
        iconIds.put("skin:iconDeezerSongs", R.drawable.icon_services_favoritetracks);
        iconIds.put("skin:iconDeezerMyRadio", R.drawable.icon_services_radio);
        iconIds.put("skin:iconDeezerPlaylists", R.drawable.icon_services_playlists);
        // These five Deezer item keys also appear in isPlayableIcon's list, so
        // isNonPlayableSkinIcon returns false for them. The plural category keys above them are
        // not in that list, so it returns true for those.
        iconIds.put("skin:iconDeezerRadioChannel", R.drawable.icon_playable_radio);
        iconIds.put("skin:iconDeezerArtist", R.drawable.icon_playable_artist);
        iconIds.put("skin:iconDeezerAlbum", R.drawable.icon_playable_album);
        iconIds.put("skin:iconDeezerSong",R.drawable.icon_playable_love);
        iconIds.put("skin:iconDeezerPlaylist", R.drawable.icon_playable_playlist);

        iconIds.put("skin:iconIHeartMyStations", R.drawable.icon_services_mystations);
        iconIds.put("skin:iconIHeartNearYou", R.drawable.icon_services_nearyou);
        iconIds.put("skin:iconIHeartLive", R.drawable.icon_services_live);
        iconIds.put("skin:iconIHeartCreateStation", R.drawable.icon_services_createstation);
        iconIds.put("skin:iconIHeartPerfectFor", R.drawable.icon_services_recommended);
        iconIds.put("skin:iconIHeartForYou", R.drawable.icon_services_foryou);
        iconIds.put("skin:iconIHeartRecent", R.drawable.icon_services_recent);

        // This key starts with "skin:logo", so isLogo returns true for it even though it sits
        // among the icon entries.
        iconIds.put("skin:logoHowToAddTop10", R.drawable.top10_no_top10);

        iconIds.put("skin:iconZones", R.drawable.icon_settings_zones);
        iconIds.put("skin:iconAudio", R.drawable.icon_settings_zones);
        iconIds.put("skin:iconGateways", R.drawable.icon_settings_gateways);
        iconIds.put("skin:iconKeypads", R.drawable.icon_settings_keypads);
        iconIds.put("skin:iconController", R.drawable.icon_settings_controllers);
        iconIds.put("skin:iconAddComponent", R.drawable.icon_settings_add_component);
        iconIds.put("skin:iconLibrarySettings", R.drawable.icon_settings_music_library);
        iconIds.put("skin:iconMusicServices", R.drawable.icon_settings_music_services);
        iconIds.put("skin:iconSettings", R.drawable.icon_settings_system);
        iconIds.put("skin:iconInternational", R.drawable.icon_settings_international);
        iconIds.put("skin:iconHelp", R.drawable.icon_settings_help);
        
        // Lyric
        iconIds.put("skin:iconLyricSettingsZoneGroups", R.drawable.icon_settings_zonesgroups);
        iconIds.put("skin:iconLyricSettingsSources", R.drawable.icon_settings_sources);
        
        iconIds.put("skin:iconInfo", R.drawable.icon_info);
        iconIds.put("skin:iconAlarmEnabled", R.drawable.icon_alarm_on);
        iconIds.put("skin:iconAlarmDisabled", R.drawable.icon_alarm_off);
        iconIds.put("skin:iconShareOnline", R.drawable.icon_share_online);
        iconIds.put("skin:iconShareOffline", R.drawable.icon_share_offline);
        iconIds.put("skin:iconShareUnknown", R.drawable.icon_share_unknown);

        // Zone, source and soundbar keys. Some share a drawable: Den uses the family-room image,
        // MasterBath and Bath both use icon_zones_bath, and SoundbarRca uses the toslink image.
        iconIds.put("skin:iconZoneLivingRoom", R.drawable.icon_zones_living_room);
        iconIds.put("skin:iconZoneFamilyRoom", R.drawable.icon_zones_family_room);
        iconIds.put("skin:iconZoneDen", R.drawable.icon_zones_family_room);
        iconIds.put("skin:iconZoneDiningRoom", R.drawable.icon_zones_dining_room);
        iconIds.put("skin:iconZoneBreakfastNook", R.drawable.icon_zones_breakfast_nook);
        iconIds.put("skin:iconZoneKitchen", R.drawable.icon_zones_kitchen);
        iconIds.put("skin:iconZoneMasterBedroom", R.drawable.icon_zones_master_bedroom);
        iconIds.put("skin:iconZoneBedroom", R.drawable.icon_zones_bedroom);
        iconIds.put("skin:iconZoneGuestRoom", R.drawable.icon_zones_guest_room);
        iconIds.put("skin:iconZoneNursery", R.drawable.icon_zones_nursery);
        iconIds.put("skin:iconZoneMasterBath", R.drawable.icon_zones_bath);
        iconIds.put("skin:iconZoneBath", R.drawable.icon_zones_bath);
        iconIds.put("skin:iconZoneLaundry", R.drawable.icon_zones_laundry);
        iconIds.put("skin:iconZoneOffice", R.drawable.icon_zones_office);
        iconIds.put("skin:iconZoneLibrary", R.drawable.icon_zones_library);
        iconIds.put("skin:iconZoneWorkshop", R.drawable.icon_zones_workshop);
        iconIds.put("skin:iconZoneBasement", R.drawable.icon_zones_basement);
        iconIds.put("skin:iconZoneHallway", R.drawable.icon_zones_hallway);
        iconIds.put("skin:iconZoneFoyer", R.drawable.icon_zones_foyer);
        iconIds.put("skin:iconZoneBar", R.drawable.icon_zones_bar);
        iconIds.put("skin:iconZoneWineCellar", R.drawable.icon_zones_wine_cellar);
        iconIds.put("skin:iconZoneGym", R.drawable.icon_zones_gym);
        iconIds.put("skin:iconZoneMediaRoom", R.drawable.icon_zones_media_room);
        iconIds.put("skin:iconZoneGameRoom", R.drawable.icon_zones_game_room);
        iconIds.put("skin:iconZonePlayRoom", R.drawable.icon_zones_play_room);
        iconIds.put("skin:iconZonePool", R.drawable.icon_zones_pool);
        iconIds.put("skin:iconZoneSpa", R.drawable.icon_zones_spa);
        iconIds.put("skin:iconZoneDeck", R.drawable.icon_zones_deck);
        iconIds.put("skin:iconZonePatio", R.drawable.icon_zones_patio);
        iconIds.put("skin:iconZoneGarage", R.drawable.icon_zones_garage);
        iconIds.put("skin:iconZoneOutside", R.drawable.icon_zones_outside);
        iconIds.put("skin:iconZoneGeneric", R.drawable.icon_zones_room);
        iconIds.put("skin:iconSource", R.drawable.icon_zones_source);
        iconIds.put("skin:iconSoundbarPlayer", R.drawable.icon_zones_soundbar_player);
        iconIds.put("skin:iconSoundbarToslink", R.drawable.icon_zones_soundbar_toslink);
        iconIds.put("skin:iconSoundbarRca", R.drawable.icon_zones_soundbar_toslink);

        // Each entry repeats a zone, source or soundbar key from the block above with a "_dark"
        // suffix and the same drawable. getIconId(key, true) appends "_dark" before the lookup, so
        // these entries let dark-theme lookups of those keys succeed and return the same id as the
        // light theme. Any other key asked for under the dark theme has no entry. For example,
        // "skin:iconAlbum" becomes "skin:iconAlbum_dark" and returns icon_missing.
        iconIds.put("skin:iconZoneLivingRoom_dark", R.drawable.icon_zones_living_room);
        iconIds.put("skin:iconZoneFamilyRoom_dark", R.drawable.icon_zones_family_room);
        iconIds.put("skin:iconZoneDen_dark", R.drawable.icon_zones_family_room);
        iconIds.put("skin:iconZoneDiningRoom_dark", R.drawable.icon_zones_dining_room);
        iconIds.put("skin:iconZoneBreakfastNook_dark", R.drawable.icon_zones_breakfast_nook);
        iconIds.put("skin:iconZoneKitchen_dark", R.drawable.icon_zones_kitchen);
        iconIds.put("skin:iconZoneMasterBedroom_dark", R.drawable.icon_zones_master_bedroom);
        iconIds.put("skin:iconZoneBedroom_dark", R.drawable.icon_zones_bedroom);
        iconIds.put("skin:iconZoneGuestRoom_dark", R.drawable.icon_zones_guest_room);
        iconIds.put("skin:iconZoneNursery_dark", R.drawable.icon_zones_nursery);
        iconIds.put("skin:iconZoneMasterBath_dark", R.drawable.icon_zones_bath);
        iconIds.put("skin:iconZoneBath_dark", R.drawable.icon_zones_bath);
        iconIds.put("skin:iconZoneLaundry_dark", R.drawable.icon_zones_laundry);
        iconIds.put("skin:iconZoneOffice_dark", R.drawable.icon_zones_office);
        iconIds.put("skin:iconZoneLibrary_dark", R.drawable.icon_zones_library);
        iconIds.put("skin:iconZoneWorkshop_dark", R.drawable.icon_zones_workshop);
        iconIds.put("skin:iconZoneBasement_dark", R.drawable.icon_zones_basement);
        iconIds.put("skin:iconZoneHallway_dark", R.drawable.icon_zones_hallway);
        iconIds.put("skin:iconZoneFoyer_dark", R.drawable.icon_zones_foyer);
        iconIds.put("skin:iconZoneBar_dark", R.drawable.icon_zones_bar);
        iconIds.put("skin:iconZoneWineCellar_dark", R.drawable.icon_zones_wine_cellar);
        iconIds.put("skin:iconZoneGym_dark", R.drawable.icon_zones_gym);
        iconIds.put("skin:iconZoneMediaRoom_dark", R.drawable.icon_zones_media_room);
        iconIds.put("skin:iconZoneGameRoom_dark", R.drawable.icon_zones_game_room);
        iconIds.put("skin:iconZonePlayRoom_dark", R.drawable.icon_zones_play_room);
        iconIds.put("skin:iconZonePool_dark", R.drawable.icon_zones_pool);
        iconIds.put("skin:iconZoneSpa_dark", R.drawable.icon_zones_spa);
        iconIds.put("skin:iconZoneDeck_dark", R.drawable.icon_zones_deck);
        iconIds.put("skin:iconZonePatio_dark", R.drawable.icon_zones_patio);
        iconIds.put("skin:iconZoneGarage_dark", R.drawable.icon_zones_garage);
        iconIds.put("skin:iconZoneOutside_dark", R.drawable.icon_zones_outside);
        iconIds.put("skin:iconZoneGeneric_dark", R.drawable.icon_zones_room);
        iconIds.put("skin:iconSource_dark", R.drawable.icon_zones_source);
        iconIds.put("skin:iconSoundbarPlayer_dark", R.drawable.icon_zones_soundbar_player);
        iconIds.put("skin:iconSoundbarToslink_dark", R.drawable.icon_zones_soundbar_toslink);
        iconIds.put("skin:iconSoundbarRca_dark", R.drawable.icon_zones_soundbar_toslink);

        iconIds.put("skin:iconComputer", R.drawable.icon_computer);
        iconIds.put("skin:iconUSB", R.drawable.icon_usb);
        iconIds.put("skin:iconThumbsUp", R.drawable.icon_register);
        iconIds.put("skin:iconSuccess", R.drawable.icon_check);
        iconIds.put("skin:iconDownload", R.drawable.zone_download);
        iconIds.put("skin:iconSliderMinusPlus", R.drawable.icon_minus_plus);
        iconIds.put("skin:iconSliderArrows", R.drawable.icon_arrow_left_right);
        // Playable-item keys. isPlayableIcon lists each of these except "skin:iconPodcastEpisode",
        // so that key counts as a non-playable skin icon even though it shares the podcast
        // drawable with "skin:iconPodcast".
        iconIds.put("skin:iconAlbum", R.drawable.icon_playable_album);
        iconIds.put("skin:iconArtist", R.drawable.icon_playable_artist);
        iconIds.put("skin:iconBluetooth", R.drawable.icon_playable_bluetooth);
        iconIds.put("skin:iconComposer", R.drawable.icon_playable_composer);
        iconIds.put("skin:iconDeezerChartsContainer", R.drawable.icon_playable_chart);
        iconIds.put("skin:iconFolderOfTracks", R.drawable.icon_playable_folder);
        iconIds.put("skin:iconGenre", R.drawable.icon_playable_genre);
        iconIds.put("skin:iconLineIn", R.drawable.icon_playable_linein);
        iconIds.put("skin:iconPlaylist", R.drawable.icon_playable_playlist);
        iconIds.put("skin:iconRadioStation", R.drawable.icon_playable_radio);
        iconIds.put("skin:iconTrack", R.drawable.icon_playable_track);
        iconIds.put("skin:iconPodcast", R.drawable.icon_playable_podcast);
        iconIds.put("skin:iconPodcastEpisode", R.drawable.icon_playable_podcast);

        // Keypad and setup image keys. All start with "skin:logo", so isLogo returns true for each
        // one.
        iconIds.put("skin:logoKeypadPairingSearching", R.drawable.keypad_searching);
        iconIds.put("skin:logoKeypadPairingSuccess", R.drawable.keypad_success);
        iconIds.put("skin:logoP20KeypadPairingSuccess", R.drawable.keypad_success_p20);
        iconIds.put("skin:logoKeypad", R.drawable.keypad_add_component);
        iconIds.put("skin:logoKeypadBreathing", R.drawable.keypad_breathing);

        iconIds.put("skin:logoPlayer", R.drawable.setup_player_add);
        iconIds.put("skin:logoSoundbar", R.drawable.setup_soundbar_add);
        iconIds.put("skin:logoP4300", R.drawable.setup_multizone_add);
        iconIds.put("skin:logoSoundbarWithRemote", R.drawable.setup_soundbar_remote);
        iconIds.put("skin:logoHandPressingRemote", R.drawable.setup_soundbar_remote_press);
        iconIds.put("skin:logoSoundbarIrSection", R.drawable.setup_soundbar_ir_window);
        iconIds.put("skin:logoSoundbarTapToSwitch", R.drawable.setup_soundbar_tap_to_change);

        // Eight signal keys: a suffix of "-", "0", "1" or "2", each with and without a trailing
        // "e". Any other suffix, such as "skin:wifiSignal3", has no entry and getIconId returns
        // icon_missing for it.
        iconIds.put("skin:wifiSignal-", R.drawable.icon_wifi_signal_);
        iconIds.put("skin:wifiSignal0", R.drawable.icon_wifi_signal_0);
        iconIds.put("skin:wifiSignal1", R.drawable.icon_wifi_signal_1);
        iconIds.put("skin:wifiSignal2", R.drawable.icon_wifi_signal_2);
        iconIds.put("skin:wifiSignal-e", R.drawable.icon_wifi_signal_e);
        iconIds.put("skin:wifiSignal0e", R.drawable.icon_wifi_signal_0e);
        iconIds.put("skin:wifiSignal1e", R.drawable.icon_wifi_signal_1e);
        iconIds.put("skin:wifiSignal2e", R.drawable.icon_wifi_signal_2e);
    }

	// Fallback icon for services without a skin icon
    public int getUnknownServiceIconId() {
        // This id differs from the icon_missing id that getIconId returns for unmapped keys. No
        // table entry maps to it, so getIconId never returns it, and a caller must ask for it with
        // this method.
        return R.drawable.icon_tabbar_unknownservice;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so a null url returns false instead of
     * throwing. No table entry starts with "skin:iconBusy", so getIconId returns icon_missing for
     * any key this test accepts.
     */
    public static boolean isBusyIcon(String url) {
    	return !TextUtils.isEmpty(url) && url.startsWith("skin:iconBusy");
    }

    public static boolean isHttpUrl(String url) {
    	return !TextUtils.isEmpty(url) && url.startsWith("http");
    }

    public static boolean isNonPlayableSkinIcon(String url) {
    	return isSkinKey(url) && !isPlayableIcon(url);
    }
    
    /**
     * "skin:logoDeezer" returns true. "controllerSkin:logoX" and "skin:LogoX" return false,
     * because the prefix must match exactly, including case.
     */
    public static boolean isLogo(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("skin:logo");
    }
    
    /**
     * Exact name, compared without regard to case, so "SKIN:IMAGENOALBUMART" also returns true.
     * The table has no entry for this key, so getIconId returns icon_missing for it.
     */
    public static boolean isNoAlbumArt(String url) {
        if (!TextUtils.isEmpty(url)) {
            return url.equalsIgnoreCase("skin:imageNoAlbumart");
        }
        return false;
    }

    /**
     * Light-theme lookup; the result is the same as calling getIconId(url, false).
     */
    public int getIconId(String url) {
    	return getIconId(url, false);
    }
    
    /**
     * Produces one of three results. A string that fails isSkinKey gives 0. A skin key with a
     * table entry gives that entry's drawable. A skin key without an entry gives
     * R.drawable.icon_missing. The theme flag only changes which key is looked up.
     */
    public int getIconId(String url, boolean isDarkTheme) {
        String msg;

        // String.format renders null as "null", so a null url becomes "null_dark", fails isSkinKey
        // and returns 0, the same as null without the flag. An empty url becomes "_dark" and also
        // returns 0.
        if(isDarkTheme)
            url = String.format("%s_dark", url);

        // isSkinKey runs before the lookup, so only "skin:" or "controllerSkin:" strings reach the
        // table. The lookup itself is case-sensitive, so "skin:iconalbum" has no entry.
        if (isSkinKey(url)) {
            Integer resId = iconIds.get(url);
            // An unmapped skin key falls back to icon_missing here. From this point resId is never
            // null, and the unboxing at the return cannot throw.
            if (resId == null) {
                resId = R.drawable.icon_missing;
                msg = "UX_MISSING: Could not find resource for " + url + " !!!";
            }

            // A key reaches this check holding icon_missing either because it was unmapped and
            // substituted above, or because its entry holds that id. No constructor entry holds
            // it. The returned value is the same in both cases.
            if (resId.intValue() == R.drawable.icon_missing) {
                msg = "UX_MISSING: Could not find resource for " + url + " !!!";
            }
            // The Integer is unboxed to the int return type.
            return resId;
        }
        else {
            // 0 is the null resource id on Android. It lets a caller tell "not a skin key" apart
            // from "skin key without an entry", which returns icon_missing instead.
            msg = "Invalid URL argument: [" + url + "]";
            return 0;
        }
    }

    /**
     * Compares against seventeen fixed keys without regard to case, unlike the case-sensitive
     * table lookup. Null and empty strings return false. Keys that are absent from the list return
     * false even though the table holds them; examples are "skin:iconPodcastEpisode" and the
     * plural "skin:iconDeezerSongs".
     */
    public static boolean isPlayableIcon(String url) {
        if (!TextUtils.isEmpty(url)) {
            // The first match returns true. Order does not matter, because each comparison is an
            // exact whole-string match.
            if (url.equalsIgnoreCase("skin:iconAlbum") ||
                url.equalsIgnoreCase("skin:iconArtist") ||
                url.equalsIgnoreCase("skin:iconBluetooth") ||
                url.equalsIgnoreCase("skin:iconComposer") ||
                url.equalsIgnoreCase("skin:iconDeezerChartsContainer") ||
                url.equalsIgnoreCase("skin:iconFolderOfTracks") ||
                url.equalsIgnoreCase("skin:iconGenre") ||
                url.equalsIgnoreCase("skin:iconLineIn") ||
                url.equalsIgnoreCase("skin:iconPlaylist") ||
                url.equalsIgnoreCase("skin:iconRadioStation") ||
                url.equalsIgnoreCase("skin:iconTrack") ||
                url.equalsIgnoreCase("skin:iconDeezerRadioChannel") ||
                url.equalsIgnoreCase("skin:iconDeezerArtist") ||
                url.equalsIgnoreCase("skin:iconDeezerAlbum") ||
                url.equalsIgnoreCase("skin:iconDeezerSong") ||
                url.equalsIgnoreCase("skin:iconDeezerPlaylist") ||
                url.equalsIgnoreCase("skin:iconPodcast")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both prefixes are case-sensitive. The bare string "skin:" passes this test but has no table
     * entry, so getIconId returns icon_missing for it.
     */
    public static boolean isSkinKey(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("skin:") || url.startsWith("controllerSkin:"));
    }

    /**
     * Calling equals on the literal makes a null url return false without throwing. The match is
     * exact and case-sensitive. The table has no entry for this key, so getIconId returns
     * icon_missing for it.
     */
    public static boolean isTop10Add(String url) {
        return "skin:iconTop10Add".equals(url);
    }
}
