/*
 * Holds every UI string of the app in three languages and serves the one for the chosen language.
 * When the class loads, its static block splits each "key|ar|en|fr" row of T into MAP, keyed by
 * the first field. init picks a language from the saved "lang" preference or the device locale and
 * stores it in the shared static lang, which t, f, rtl and applyDirection all read at call time.
 * Until init runs, lookups return Arabic, so init must come before the first screen is built for
 * any other language to show. A missing key comes back as the key text itself rather than failing.
 */
package com.ralvinix.zexemulator;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * UI strings in the three languages the app ships with: Arabic (default),
 * English, and French.
 *
 * <p>Strings live inline in {@link #T} and are looked up with
 * {@link #t(String)} / {@link #f(String, Object...)}. Each entry carries all
 * three languages; entries without exactly four fields are ignored.
 */
public final class L {
    /**
     * These values are the positions inside each three-element array stored in MAP and the
     * possible values of lang, so AR, EN and FR must stay 0, 1 and 2 in that order. That order
     * matches the column order of the rows in T, where index 0 is the field after the key.
     */
    public static final int AR = 0, EN = 1, FR = 2;

    /**
     * Each entry: "key|ar|en|fr".
     */
    static final String[] T = {
        /* ---- global ---- */
        "app_name|ZEX Emulator|ZEX Emulator|ZEX Emulator",
        "last_played|تابع اللعب|Continue playing|Continuer à jouer",
        "featured|من مكتبتك|From your library|De votre bibliothèque",

        /* ---- controls manager ---- */
        "ctl_add|إضافة تخطيط جديد|Add a new layout|Ajouter une disposition",
        "ctl_edit_title|تعديل التحكم|Edit controls|Modifier les commandes",
        "ctl_discard_q|تجاهل التعديلات؟|Discard changes?|Annuler les modifications ?",
        "ctl_saved_layouts|التخطيطات المحفوظة (اختر الفعّال)|Saved layouts (pick the active one)|Dispositions enregistrées (choisir l'active)",
        "ctl_none_saved|لا توجد تخطيطات محفوظة بعد. أضف تخطيطاً جديداً.|No saved layouts yet. Add a new one.|Aucune disposition enregistrée. Ajoutez-en une.",

        /* ---- settings: top-level categories ---- */
        "sec_system|النظام|System|Système",
        /* category subtitles */
        "cat_general_sub|اللغة والمظهر|Language and appearance|Langue et apparence",
        "cat_graphics_sub|الدقة ونسبة العرض والأداء|Resolution, aspect ratio, FPS|Résolution, format, FPS",
        "cat_audio_sub|مستوى الصوت والكتم|Volume and mute|Volume et sourdine",
        "cat_controls_sub|الشفافية والحجم والتخطيطات|Opacity, size, layouts|Opacité, taille, dispositions",
        "cat_system_sub|BIOS وبطاقات الذاكرة|BIOS and memory cards|BIOS et cartes mémoire",
        "cat_about_sub|الإصدار والتراخيص وسجل الأخطاء|Version, licenses, error log|Version, licences, journal d'erreurs",
        "by_zex|من Example Studio|by Example Studio|par Example Studio",

        /* ---- labels ---- */
        "games|الألعاب|Games|Jeux",
        "engine|المحرك|Engine|Moteur",
        "bios|BIOS|BIOS|BIOS",

        /* ---- common ---- */
        "ok|حسناً|OK|OK",
        "cancel|إلغاء|Cancel|Annuler",
        "close|إغلاق|Close|Fermer",
        "retry|إعادة المحاولة|Retry|Réessayer",
        "back|رجوع|Back|Retour",
        "copy|نسخ|Copy|Copier",
        "copied|تم النسخ|Copied|Copié",
	"delete|حذف|Delete|Supprimer",

        /* ---- library ---- */
        "add_game|إضافة لعبة|Add game|Ajouter un jeu",
        "add_folder|إضافة مجلد|Add folder|Ajouter un dossier",
        "refresh|تحديث المكتبة|Refresh library|Actualiser",
        "search_hint|ابحث عن لعبة|Search games|Rechercher un jeu",
        "sort_name|الاسم|Name|Nom",
        "sort_size|الحجم|Size|Taille",
        "sort_recent|الأحدث|Recent|Récent",
        "library|مكتبة الألعاب|Game library|Bibliothèque",
        "empty_title|لا توجد ألعاب بعد|No games yet|Aucun jeu pour l'instant",
        "empty_body|أضف ملف ISO أو اختر مجلداً يحتوي على ألعاب PS2.|Add an ISO file or pick a folder that contains PS2 games.|Ajoutez un fichier ISO ou choisissez un dossier contenant des jeux PS2.",
        "no_results|لا توجد نتائج مطابقة|No matching games|Aucun résultat",
        "scanning|جارٍ فحص الألعاب…|Scanning games…|Analyse des jeux…",
        "scan_done|تم العثور على %d لعبة|Found %d games|%d jeux trouvés",
        "scan_error|تعذّر فحص المجلد|Could not scan the folder|Impossible d'analyser le dossier",

        /* ---- game details ---- */
        "play|تشغيل|Play|Jouer",
        "remove|إزالة من المكتبة|Remove from library|Retirer de la bibliothèque",
        "set_cover|تعيين غلاف|Set cover|Définir la jaquette",
        "details|التفاصيل|Details|Détails",
        "serial|الرقم التسلسلي|Serial|Numéro de série",
        "file_size|الحجم|Size|Taille",

        /* ---- engine ---- */
        "engine_ready|جاهز|Ready|Prêt",
        "engine_missing|غير مثبّت|Not installed|Non installé",
        "engine_untested|موجود، لم يُختبر|Present, untested|Présent, non testé",
        "engine_failed|فشل التحميل|Load failed|Échec du chargement",
        "bios_status|%d من %d جاهزة|%d of %d ready|%d sur %d prêts",
        "bios_none|غير موجود|Missing|Absent",
        "engine_missing_title|محرك PS2 غير مثبّت|PS2 engine not installed|Moteur PS2 non installé",
        "engine_missing_body|هذه النسخة من التطبيق لا تحتوي على مكتبة المحرك (libemucore). المحرك هو ARMSX2 (GPL-3.0). شغّل tools/fetch_engine.py على ملف ARMSX2 APK الرسمي ثم أعد بناء التطبيق. الخطوات الكاملة في README.|This build does not contain the engine library (libemucore). The engine is ARMSX2 (GPL-3.0). Run tools/fetch_engine.py on the official ARMSX2 APK, then rebuild the app. Full steps are in the README.|Cette version ne contient pas la bibliothèque du moteur (libemucore). Le moteur est ARMSX2 (GPL-3.0). Exécutez tools/fetch_engine.py sur l'APK officiel ARMSX2, puis reconstruisez l'application. Étapes complètes dans le README.",
        "bios_missing_title|لا يوجد BIOS صالح|No valid BIOS|Aucun BIOS valide",
        "bios_missing_body|لم يُعثر على أي ملف BIOS صالح. ضع ملفات BIOS في assets/bios قبل البناء، أو استورد ملفاً من الإعدادات.|No valid BIOS file was found. Put BIOS files in assets/bios before building, or import one from Settings.|Aucun fichier BIOS valide. Placez des BIOS dans assets/bios avant la compilation, ou importez-en un depuis les Paramètres.",
        "engine_failed_body|فشل تحميل المحرك في آخر محاولة. افتح الإعدادات ثم سجل الأخطاء لمعرفة السبب.|The engine failed to load last time. Open Settings, then the error log, to see why.|Le moteur n'a pas pu se charger la dernière fois. Ouvrez Paramètres puis le journal d'erreurs.",
        "open_settings|فتح الإعدادات|Open Settings|Ouvrir les Paramètres",
        "perf_note|لا نَعِد بأن كل ألعاب PS2 ستعمل بسلاسة؛ الأداء يعتمد على الجهاز واللعبة والمحرك.|We do not promise every PS2 game runs smoothly; performance depends on the device, the game and the engine.|Nous ne promettons pas que tous les jeux PS2 tournent correctement ; les performances dépendent de l'appareil, du jeu et du moteur.",

        /* ---- settings section headers ---- */
        "settings|الإعدادات|Settings|Paramètres",
        "sec_general|عام|General|Général",
        "sec_bios|BIOS|BIOS|BIOS",
        "sec_graphics|الرسوميات|Graphics|Graphismes",
        "sec_audio|الصوت|Audio|Audio",
        "sec_controls|التحكم|Controls|Commandes",
        "sec_cards|بطاقات الذاكرة|Memory cards|Cartes mémoire",
        "sec_engine|المحرك|Engine|Moteur",
        "sec_log|سجل الأخطاء|Error log|Journal d'erreurs",
        "sec_about|حول التطبيق|About|À propos",

        /* ---- settings rows ---- */
        "language|اللغة|Language|Langue",
        "lang_auto|تلقائي|Automatic|Automatique",
        "lang_ar|العربية|العربية|العربية",
        "lang_en|English|English|English",
        "lang_fr|Français|Français|Français",
        "restart_note|يُطبَّق التغيير عند إعادة فتح الشاشة.|The change applies when the screen is reopened.|Le changement s'applique à la réouverture de l'écran.",
        "theme|المظهر|Theme|Thème",
        "theme_dark|داكن|Dark|Sombre",
        "theme_light|فاتح|Light|Clair",
        "theme_system|حسب النظام|System|Système",
        "bios_region|منطقة BIOS|BIOS region|Région du BIOS",
        "region_auto|تلقائي|Automatic|Automatique",
        "region_us|أمريكا|USA|USA",
        "region_eu|أوروبا|Europe|Europe",
        "region_jp|اليابان|Japan|Japon",
        "region_cn|الصين|China|Chine",
        "bios_files|ملفات BIOS|BIOS files|Fichiers BIOS",
        "bios_valid|صالح|Valid|Valide",
        "bios_invalid|غير صالح|Invalid|Invalide",
        "bios_import|استيراد BIOS|Import BIOS|Importer un BIOS",
        "bios_imported|تم استيراد BIOS|BIOS imported|BIOS importé",
        "bios_import_fail|رُفض الملف: %s|File rejected: %s|Fichier refusé : %s",
        "bios_note|يُنسخ BIOS المضمَّن تلقائياً إلى مجلد التطبيق الداخلي ويُفحص قبل كل تشغيل. لا يُعدَّل ولا يُرفع إلى أي مكان.|Bundled BIOS files are copied to the app's private folder and verified before each boot. They are never modified or uploaded.|Les BIOS intégrés sont copiés dans le dossier privé de l'application et vérifiés avant chaque démarrage. Ils ne sont ni modifiés ni envoyés.",
        "fastboot|تخطي مقدمة BIOS|Skip BIOS intro|Ignorer l'intro du BIOS",
        "backend|واجهة الرسوميات|Graphics backend|Moteur graphique",
        "backend_auto|تلقائي|Auto|Auto",
        "backend_gl|OpenGL|OpenGL|OpenGL",
        "backend_vk|Vulkan|Vulkan|Vulkan",
        "backend_sw|برمجي (بطيء)|Software (slow)|Logiciel (lent)",
        "resolution|دقة العرض|Render resolution|Résolution",
        "res_native|الأصلية|Native|Native",
        "aspect|نسبة العرض|Aspect ratio|Format d'image",
        "aspect_stretch|تمديد|Stretch|Étirer",
        "aspect_auto|تلقائي 4:3 / 3:2|Auto 4:3 / 3:2|Auto 4:3 / 3:2",
        "volume|مستوى الصوت|Volume|Volume",
        "mute|كتم الصوت|Mute|Muet",
        "fps_counter|عدّاد FPS|FPS counter|Compteur FPS",
        "haptic|اهتزاز اللعبة|Game rumble|Vibration du jeu",
        "ctrl_opacity|شفافية الأزرار|Button opacity|Opacité des boutons",
        "ctrl_size|حجم الأزرار|Button size|Taille des boutons",
        "cards_note|تُنشأ بطاقة الفتحة 1 تلقائياً عند أول تشغيل. حذف بطاقة يحذف حفظ الألعاب المخزَّن عليها.|Slot 1 card is created automatically on first boot. Deleting a card deletes the saves stored on it.|La carte du slot 1 est créée automatiquement au premier démarrage. Supprimer une carte supprime ses sauvegardes.",
        "cards_none|لا توجد بطاقات بعد|No cards yet|Aucune carte pour l'instant",
        "card_delete_q|حذف البطاقة %s نهائياً؟|Delete card %s permanently?|Supprimer définitivement la carte %s ?",

        /* ---- engine info rows ---- */
        "engine_state|الحالة|State|État",
        "engine_lib|المكتبة المطلوبة|Required library|Bibliothèque requise",
        "engine_build|إصدار المحرك|Engine build|Version du moteur",
        "engine_page|حجم صفحة الذاكرة|Memory page size|Taille de page mémoire",
        "engine_source|المصدر: ARMSX2 (GPL-3.0)|Source: ARMSX2 (GPL-3.0)|Source : ARMSX2 (GPL-3.0)",

        /* ---- log ---- */
        "log_view|عرض السجل|View log|Afficher le journal",
        "log_clear|مسح السجل|Clear log|Effacer le journal",
        "log_empty|السجل فارغ|The log is empty|Le journal est vide",

        /* ---- about ---- */
        "version|الإصدار|Version|Version",
        "licenses|التراخيص|Licenses|Licences",
        "license_note|ZEX Emulator يضم محرك ARMSX2/PCSX2 المرخّص بـ GPL-3.0، لذلك التطبيق مرخّص GPL-3.0 أيضاً ويجب إتاحة مصدره لمن يحصل على نسخة منه. لا يتضمن التطبيق أي علامات تجارية لسوني.|ZEX Emulator bundles the ARMSX2/PCSX2 engine, licensed GPL-3.0, so the app is GPL-3.0 as well and its source must be made available to anyone who receives a copy. It uses no Sony trademarks.|ZEX Emulator inclut le moteur ARMSX2/PCSX2 sous licence GPL-3.0 ; l'application est donc aussi sous GPL-3.0 et son code source doit être fourni à quiconque en reçoit une copie. Aucune marque Sony n'est utilisée.",

        /* ---- player ---- */
        "booting|جارٍ تشغيل المحرك…|Starting the engine…|Démarrage du moteur…",
        "boot_failed|تعذّر تشغيل اللعبة|Could not start the game|Impossible de lancer le jeu",
        "game_stopped|توقفت اللعبة|The game stopped|Le jeu s'est arrêté",
        "paused|متوقفة مؤقتاً|Paused|En pause",
        "resume|استئناف|Resume|Reprendre",
        "save_state|حفظ الحالة|Save state|Sauvegarder l'état",
        "load_state|تحميل الحالة|Load state|Charger l'état",
        "slot|الخانة %d|Slot %d|Emplacement %d",
        "state_saved|تم الحفظ في الخانة %d|Saved to slot %d|Sauvegardé dans l'emplacement %d",
        "state_loaded|تم تحميل الخانة %d|Loaded slot %d|Emplacement %d chargé",
        "state_failed|تعذّرت العملية|The operation failed|L'opération a échoué",
        "controls_toggle|إظهار / إخفاء التحكم|Show / hide controls|Afficher / masquer les commandes",
        "quit_game|إنهاء اللعبة|Quit game|Quitter le jeu",
        "quit_q|إنهاء اللعبة والعودة إلى المكتبة؟ ما لم يُحفظ سيضيع.|Quit and return to the library? Unsaved progress is lost.|Quitter et revenir à la bibliothèque ? La progression non sauvegardée sera perdue.",

        /* ---- controls ---- */
        "ctl_menu_title|التحكم|Controls|Commandes",
        "ctl_default|الافتراضي|Default|Par défaut",
        "ctl_edit|تعديل التحكم (تحريك وحجم)|Edit layout (move and resize)|Modifier la disposition",
        "ctl_save_as|حفظ التحكم الحالي باسم…|Save current layout as…|Enregistrer la disposition sous…",
        "ctl_delete|حذف تحكم محفوظ…|Delete a saved layout…|Supprimer une disposition…",
        "ctl_name_title|اسم التحكم|Layout name|Nom de la disposition",
        "ctl_default_name|تحكم %d|Control %d|Commande %d",
        "ctl_edit_hint|اسحب أي زر أو مجموعة الأزرار لتحريكها، واستعمل − و + لتغيير الحجم|Drag a control to move it, use − and + to resize|Faites glisser une commande, − et + pour la taille",
        "ctl_reset|إعادة|Reset|Réinit.",
        "ctl_done|تم|Done|Terminé",
        "ctl_save_q|حفظ هذا التحكم؟|Save this layout?|Enregistrer cette disposition ?",
        "ctl_save|حفظ|Save|Enregistrer",
        "ctl_discard|تجاهل|Discard|Ignorer",
        "ctl_saved|تم حفظ «%s»|Saved «%s»|« %s » enregistré",
        "ctl_applied|تم تطبيق «%s»|Applied «%s»|« %s » appliqué",
        "ctl_delete_q|حذف «%s»؟|Delete «%s»?|Supprimer « %s » ?",
        "ctl_select_first|اختر زراً أولاً بلمسه|Touch a control first|Touchez d'abord une commande",
        "ctl_long_press|اضغط مطولاً على أي تخطيط لتعديله، أو أضف تخطيطاً جديداً. يمكنك أيضاً تعديله من داخل اللعبة (ضغطة مطولة على أيقونة اليد).|Long-press any layout to edit it, or add a new one. You can also edit it inside a game (long-press the hand icon).|Appuyez longuement sur une disposition pour la modifier, ou ajoutez-en une. Vous pouvez aussi la modifier dans un jeu (appui long sur l'icône de la manette).",
        "pause_btn|إيقاف مؤقت|Pause|Pause",
        "start|ابدأ|Start|Start",
        "select|اختيار|Select|Select",
    };

    /**
     * Maps a key to its {ar, en, fr} texts. It is filled once by the static block and never
     * changed afterwards. If a key appeared twice in T, HashMap.put would keep the later row.
     */
    private static final Map<String, String[]> MAP = new HashMap<>();

    static {
        // Runs once, when the class is first loaded, so MAP is complete before any t, f or all
        // call can reach it.
        for (String row : T) {
            // The pipe is escaped because split takes a regex, where a bare "|" means alternation.
            // The limit of -1 keeps trailing empty fields, so "k|a|b|" gives four parts with an
            // empty French text instead of three parts. For example, "ok|حسناً|OK|OK" splits into
            // {"ok", "حسناً", "OK", "OK"}.
            String[] p = row.split("\\|", -1);
            // A row whose text contains a literal pipe, or that lacks a language, has a field
            // count other than four and is skipped silently. Its key then resolves to itself in t.
            // Fields 1 to 3 are copied into a new array so that index AR, EN or FR picks the
            // matching language directly.
            if (p.length == 4) MAP.put(p[0], new String[]{p[1], p[2], p[3]});
        }
    }

    /**
     * Static state shared by every caller. It starts as AR and changes only in init, so the
     * language chosen there applies to all later lookups in the process.
     */
    private static int lang = AR;

    /**
     * The class is used only through its static members, and the private constructor blocks
     * instances.
     */
    private L() {}

    /**
     * Stored preference values are offset by one from the language indexes: 1 gives AR (0), 2
     * gives EN (1), 3 gives FR (2). Any other number, including the 0 passed to Prefs.getInt,
     * falls through to the device locale. Calling init again re-reads the preference, but views
     * already laid out keep their old text and direction.
     */
    public static void init(Context c) {
        // The value 0 passed here is the one that leads to the locale branch below, so 0 acts as
        // "automatic".
        int pref = Prefs.getInt(c, "lang", 0);
        if      (pref == 1) lang = AR;
        else if (pref == 2) lang = EN;
        else if (pref == 3) lang = FR;
        else {
            // getLanguage gives only the lowercase language code, without the region, so fr_CA and
            // fr_FR both yield "fr" and map to FR. A locale such as "de" or "es" matches neither
            // test and gets Arabic.
            String sys = Locale.getDefault().getLanguage();
            if      (sys.equals("fr")) lang = FR;
            else if (sys.equals("en")) lang = EN;
            else                       lang = AR;  // Arabic-first fallback
        }
    }

    /**
     * Returns the index of the active language, one of AR, EN or FR, as set by init or left at the
     * AR default.
     */
    public static int  current() { return lang; }
    /**
     * Only Arabic is right-to-left here, so English and French always lay out left-to-right.
     */
    public static boolean rtl()  { return lang == AR; }

    /** Sets the layout direction of a view tree from the current language. */
    public static void applyDirection(View root) {
        // The direction is read from lang at the moment of the call. A view set before init, or
        // before a later language change, keeps the old direction until this method runs on it
        // again.
        root.setLayoutDirection(rtl() ? View.LAYOUT_DIRECTION_RTL
                                      : View.LAYOUT_DIRECTION_LTR);
    }

    /**
     * A key missing from MAP, such as one whose row was dropped for having the wrong field count,
     * returns the key unchanged, so the screen shows something like "ctl_xyz" instead of failing.
     * HashMap accepts a null key, so t(null) returns null.
     */
    public static String t(String key) {
        String[] v = MAP.get(key);
        // v[lang] works because every stored array has exactly three elements and lang is always
        // 0, 1 or 2.
        return v == null ? key : v[lang];
    }

    /**
     * Fills the placeholders of the translated template. For example, f("scan_done", 12) with EN
     * active gives "Found 12 games". If the key is unknown, the key itself becomes the format
     * string.
     */
    public static String f(String key, Object... args) {
        // Locale.US keeps %d digits as ASCII in every language, so the Arabic "slot" text shows
        // "الخانة 3" with a Latin 3. Arguments beyond what the template uses are ignored by
        // String.format.
        try { return String.format(Locale.US, t(key), args); }
        catch (Throwable ignored) { return t(key); }
    }

    /** Every language for a given key, or null if the key is unknown. */
    public static String[] all(String key) { return MAP.get(key); }
}
