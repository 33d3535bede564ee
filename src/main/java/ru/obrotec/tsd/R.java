package ru.obrotec.tsd;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_background = 0x7f050040;

        private color() {
        }
    }

    public static final class drawable {
        public static int brand_launcher = 0x7f07004f;
        public static int brand_mark = 0x7f070050;
        public static int brand_mark_foreground = 0x7f070051;
        public static int empty_document = 0x7f07006d;
        public static int object_ac_unit = 0x7f070083;
        public static int object_accessible = 0x7f070084;
        public static int object_agriculture = 0x7f070085;
        public static int object_airport_shuttle = 0x7f070086;
        public static int object_archive = 0x7f070087;
        public static int object_assist_walker = 0x7f070088;
        public static int object_backpack = 0x7f070089;
        public static int object_balance = 0x7f07008a;
        public static int object_battery_charging_full = 0x7f07008b;
        public static int object_bed = 0x7f07008c;
        public static int object_biotech = 0x7f07008d;
        public static int object_bolt = 0x7f07008e;
        public static int object_build = 0x7f07008f;
        public static int object_cable = 0x7f070090;
        public static int object_call = 0x7f070091;
        public static int object_camera_alt = 0x7f070092;
        public static int object_cast_for_education = 0x7f070093;
        public static int object_chair = 0x7f070094;
        public static int object_chair_alt = 0x7f070095;
        public static int object_cleaning_services = 0x7f070096;
        public static int object_computer = 0x7f070097;
        public static int object_construction = 0x7f070098;
        public static int object_content_cut = 0x7f070099;
        public static int object_crisis_alert = 0x7f07009a;
        public static int object_custom_bench = 0x7f07009b;
        public static int object_custom_bench_vise = 0x7f07009c;
        public static int object_custom_binder = 0x7f07009d;
        public static int object_custom_crutches = 0x7f07009e;
        public static int object_custom_hole_punch = 0x7f07009f;
        public static int object_custom_laminator = 0x7f0700a0;
        public static int object_custom_loading_ramp = 0x7f0700a1;
        public static int object_custom_mobility_scooter = 0x7f0700a2;
        public static int object_custom_office_chair = 0x7f0700a3;
        public static int object_custom_pallet_jack = 0x7f0700a4;
        public static int object_custom_parts_organizer = 0x7f0700a5;
        public static int object_custom_patient_lift = 0x7f0700a6;
        public static int object_custom_stapler = 0x7f0700a7;
        public static int object_custom_stool = 0x7f0700a8;
        public static int object_custom_telescope = 0x7f0700a9;
        public static int object_custom_tool_cabinet = 0x7f0700aa;
        public static int object_custom_traffic_cone = 0x7f0700ab;
        public static int object_custom_videophone = 0x7f0700ac;
        public static int object_custom_workbench = 0x7f0700ad;
        public static int object_delete = 0x7f0700ae;
        public static int object_description = 0x7f0700af;
        public static int object_desk = 0x7f0700b0;
        public static int object_devices = 0x7f0700b1;
        public static int object_directions_car = 0x7f0700b2;
        public static int object_directions_run = 0x7f0700b3;
        public static int object_disc_full = 0x7f0700b4;
        public static int object_dns = 0x7f0700b5;
        public static int object_dock = 0x7f0700b6;
        public static int object_draw = 0x7f0700b7;
        public static int object_electric_scooter = 0x7f0700b8;
        public static int object_equalizer = 0x7f0700b9;
        public static int object_explore = 0x7f0700ba;
        public static int object_fire_extinguisher = 0x7f0700bb;
        public static int object_fitness_center = 0x7f0700bc;
        public static int object_folder_open = 0x7f0700bd;
        public static int object_handyman = 0x7f0700be;
        public static int object_hardware = 0x7f0700bf;
        public static int object_headphones = 0x7f0700c0;
        public static int object_health_and_safety = 0x7f0700c1;
        public static int object_heat_pump = 0x7f0700c2;
        public static int object_hiking = 0x7f0700c3;
        public static int object_inventory_2 = 0x7f0700c4;
        public static int object_keyboard = 0x7f0700c5;
        public static int object_kitchen = 0x7f0700c6;
        public static int object_laptop = 0x7f0700c7;
        public static int object_light = 0x7f0700c8;
        public static int object_lightbulb = 0x7f0700c9;
        public static int object_local_laundry_service = 0x7f0700ca;
        public static int object_local_library = 0x7f0700cb;
        public static int object_local_post_office = 0x7f0700cc;
        public static int object_local_shipping = 0x7f0700cd;
        public static int object_medical_information = 0x7f0700ce;
        public static int object_medical_services = 0x7f0700cf;
        public static int object_medication = 0x7f0700d0;
        public static int object_meeting_room = 0x7f0700d1;
        public static int object_menu_book = 0x7f0700d2;
        public static int object_mic = 0x7f0700d3;
        public static int object_monitor = 0x7f0700d4;
        public static int object_monitor_heart = 0x7f0700d5;
        public static int object_mouse = 0x7f0700d6;
        public static int object_ms_air = 0x7f0700d7;
        public static int object_ms_badge = 0x7f0700d8;
        public static int object_ms_badminton = 0x7f0700d9;
        public static int object_ms_ballot = 0x7f0700da;
        public static int object_ms_barcode_scanner = 0x7f0700db;
        public static int object_ms_blender = 0x7f0700dc;
        public static int object_ms_box = 0x7f0700dd;
        public static int object_ms_car_repair = 0x7f0700de;
        public static int object_ms_cleaning_bucket = 0x7f0700df;
        public static int object_ms_conveyor_belt = 0x7f0700e0;
        public static int object_ms_currency_ruble = 0x7f0700e1;
        public static int object_ms_curtains = 0x7f0700e2;
        public static int object_ms_dentistry = 0x7f0700e3;
        public static int object_ms_detector_alarm = 0x7f0700e4;
        public static int object_ms_directions_bus = 0x7f0700e5;
        public static int object_ms_dishwasher = 0x7f0700e6;
        public static int object_ms_document_scanner = 0x7f0700e7;
        public static int object_ms_door_front = 0x7f0700e8;
        public static int object_ms_doorbell = 0x7f0700e9;
        public static int object_ms_ecg = 0x7f0700ea;
        public static int object_ms_ecg_heart = 0x7f0700eb;
        public static int object_ms_eyeglasses = 0x7f0700ec;
        public static int object_ms_fire_hydrant = 0x7f0700ed;
        public static int object_ms_floor_lamp = 0x7f0700ee;
        public static int object_ms_forklift = 0x7f0700ef;
        public static int object_ms_garden_cart = 0x7f0700f0;
        public static int object_ms_gate = 0x7f0700f1;
        public static int object_ms_gavel = 0x7f0700f2;
        public static int object_ms_grass = 0x7f0700f3;
        public static int object_ms_hard_drive = 0x7f0700f4;
        public static int object_ms_kettle = 0x7f0700f5;
        public static int object_ms_laundry = 0x7f0700f6;
        public static int object_ms_medical_mask = 0x7f0700f7;
        public static int object_ms_medication_liquid = 0x7f0700f8;
        public static int object_ms_microwave = 0x7f0700f9;
        public static int object_ms_money_bag = 0x7f0700fa;
        public static int object_ms_mop = 0x7f0700fb;
        public static int object_ms_oxygen_saturation = 0x7f0700fc;
        public static int object_ms_playground = 0x7f0700fd;
        public static int object_ms_podium = 0x7f0700fe;
        public static int object_ms_radiology = 0x7f0700ff;
        public static int object_ms_science = 0x7f070100;
        public static int object_ms_shelf_position = 0x7f070101;
        public static int object_ms_sports_volleyball = 0x7f070102;
        public static int object_ms_stethoscope = 0x7f070103;
        public static int object_ms_stockpot = 0x7f070104;
        public static int object_ms_table_lamp = 0x7f070105;
        public static int object_ms_tools_ladder = 0x7f070106;
        public static int object_ms_tools_level = 0x7f070107;
        public static int object_ms_tools_pliers_wire_stripper = 0x7f070108;
        public static int object_ms_tools_power_drill = 0x7f070109;
        public static int object_ms_tools_wrench = 0x7f07010a;
        public static int object_ms_transit_ticket = 0x7f07010b;
        public static int object_ms_trolley = 0x7f07010c;
        public static int object_ms_vacuum = 0x7f07010d;
        public static int object_nature_people = 0x7f07010e;
        public static int object_notifications_active = 0x7f07010f;
        public static int object_palette = 0x7f070110;
        public static int object_pedal_bike = 0x7f070111;
        public static int object_pets = 0x7f070112;
        public static int object_phone = 0x7f070113;
        public static int object_photo_camera = 0x7f070114;
        public static int object_piano = 0x7f070115;
        public static int object_plumbing = 0x7f070116;
        public static int object_point_of_sale = 0x7f070117;
        public static int object_power = 0x7f070118;
        public static int object_print = 0x7f070119;
        public static int object_record_voice_over = 0x7f07011a;
        public static int object_restaurant = 0x7f07011b;
        public static int object_router = 0x7f07011c;
        public static int object_sailing = 0x7f07011d;
        public static int object_schedule = 0x7f07011e;
        public static int object_science = 0x7f07011f;
        public static int object_sd_card = 0x7f070120;
        public static int object_security = 0x7f070121;
        public static int object_shield = 0x7f070122;
        public static int object_shower = 0x7f070123;
        public static int object_signpost = 0x7f070124;
        public static int object_smartphone = 0x7f070125;
        public static int object_sos = 0x7f070126;
        public static int object_soup_kitchen = 0x7f070127;
        public static int object_speaker = 0x7f070128;
        public static int object_speed = 0x7f070129;
        public static int object_sports_basketball = 0x7f07012a;
        public static int object_sports_soccer = 0x7f07012b;
        public static int object_sports_tennis = 0x7f07012c;
        public static int object_square_foot = 0x7f07012d;
        public static int object_storage = 0x7f07012e;
        public static int object_tablet = 0x7f07012f;
        public static int object_thermostat = 0x7f070130;
        public static int object_traffic = 0x7f070131;
        public static int object_usb = 0x7f070132;
        public static int object_videocam = 0x7f070133;
        public static int object_water_drop = 0x7f070134;
        public static int object_wheelchair_pickup = 0x7f070135;
        public static int object_yard = 0x7f070136;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int cloud_ca_roots = 0x7f0d0000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_Dark = 0x7f0f0006;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int network_security_config = 0x7f110002;

        private xml() {
        }
    }
}
