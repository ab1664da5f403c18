#!/bin/sh
# Placeholder art for the controls a user taps (issue 17): one word on one solid shape per PNG.
# Makes the PNGs listed below in src/main/res/drawable again; run from the project root:
#   sh art/placeholders.sh            (needs ImageMagick's convert and the DejaVu fonts from Debian)
# A line: name, word (_ for a space), size in pixels, shape, shape colour, word colour.
# Shapes: rect (rounded), circle, cut (rounded rect with the word cut out: for images the app tints
# with setColorFilter, which paints every drawn pixel in one colour, so only a cut-out word survives).
set -e
IM=${IM:-/usr/bin/convert}
FONT=${FONT:-/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf}
OUT=src/main/res/drawable
grep -v '^#' <<'LIST' | while read -r name word size shape fill ink; do
# navigation, shared by every title bar
btn_back                      Back     96x96   rect   #EEEEEE #212121
btn_close                     Close    96x96   rect   #EEEEEE #212121
btn_ok                        OK       96x96   rect   #EEEEEE #212121
# main screen and shooting screen
btn_camera                    Camera   96x96   circle #1E88E5 #FFFFFF
btn_shoot                     Shoot    144x144 circle #FFFFFF #212121
btn_shoot_off                 Shoot    144x144 circle #9E9E9E #424242
btn_video                     Video    96x96   rect   #E53935 #FFFFFF
btn_video_off                 Video    96x96   rect   #9E9E9E #424242
btn_photo                     Photo    96x96   rect   #FFFFFF #212121
btn_photo_off                 Photo    96x96   rect   #9E9E9E #424242
btn_adjust                    Adjust   96x96   rect   #EEEEEE #212121
btn_adjust_on                 Adjust   96x96   rect   #1E88E5 #FFFFFF
btn_setup                     Setup    96x96   rect   #EEEEEE #212121
round_preview                 Gallery  96x96   rect   #EEEEEE #212121
video_keypad_selected         Record   144x144 circle #E53935 #FFFFFF
video_button                  Stop     144x144 circle #B71C1C #FFFFFF
# players and editors
img_player_play               Play     96x96   rect   #43A047 #FFFFFF
img_player_pause              Pause    96x96   rect   #FFB300 #212121
play_btn                      Play     96x96   rect   #43A047 #FFFFFF
pause_btn                     Pause    96x96   rect   #FFB300 #212121
music_play                    Play     96x96   rect   #43A047 #FFFFFF
music_pause                   Pause    96x96   rect   #FFB300 #212121
img_record_play               Play     96x96   rect   #43A047 #FFFFFF
img_record_pause              Pause    96x96   rect   #FFB300 #212121
btn_play_pressed              Play     96x96   rect   #1B5E20 #FFFFFF
btn_pause_pressed             Pause    96x96   rect   #FF6F00 #212121
btn_share                     Share    96x96   rect   #00897B #FFFFFF
btn_edit                      Edit     96x96   rect   #8E24AA #FFFFFF
btn_shot                      Shot     96x96   rect   #FB8C00 #212121
btn_more                      More     96x96   rect   #EEEEEE #212121
btn_more_on                   More     96x96   rect   #1E88E5 #FFFFFF
img_record_start              Record   128x128 rect   #E53935 #FFFFFF
img_record_stop               Stop     128x128 rect   #B71C1C #FFFFFF
img_recording_screen_controller_start     Record 128x128 rect #E53935 #FFFFFF
img_recording_screen_controller_recording Pause  128x128 rect #FFB300 #212121
img_recording_screen_controller_pausing   Resume 128x128 rect #1E88E5 #FFFFFF
img_camera_mode_spherical     Sphere   96x96   rect   #64B5F6 #212121
img_camera_mode_spherical_preview Sphere 96x96 rect   #64B5F6 #212121
img_camera_mode_little_planet Planet   96x96   rect   #FFB74D #212121
img_camera_mode_little_planet_preview Planet 96x96 rect #FFB74D #212121
img_camera_mode_flat          Flat     96x96   rect   #81C784 #212121
img_camera_mode_flat_preview  Flat     96x96   rect   #81C784 #212121
img_camera_mode_pano          Pano     96x96   rect   #CE93D8 #212121
img_camera_mode_pano_preview  Pano     96x96   rect   #CE93D8 #212121
img_camera_mode_crystal       Crystal  96x96   rect   #4DD0E1 #212121
img_render_mode_sphere        Sphere   48x48   cut    #64B5F6 -
img_render_mode_tiny_planet   Planet   48x48   cut    #FFB74D -
img_render_mode_flat          Flat     48x48   cut    #81C784 -
img_render_mode_pano          Pano     48x48   cut    #CE93D8 -
img_render_mode_crystal       Crystal  48x48   cut    #4DD0E1 -
img_record_play_speed_1_8_x   1/8X     96x96   cut    #E0E0E0 -
img_record_play_speed_1_4_x   1/4X     96x96   cut    #E0E0E0 -
img_record_play_speed_1_2_x   1/2X     96x96   cut    #E0E0E0 -
img_record_play_speed         1X       96x96   cut    #E0E0E0 -
img_record_play_speed_2_x     2X       96x96   cut    #E0E0E0 -
img_record_play_speed_4_x     4X       96x96   cut    #E0E0E0 -
img_record_play_speed_8_x     8X       96x96   cut    #E0E0E0 -
btn_speed_1_8_x_on            1/8X     96x96   cut    #1E88E5 -
btn_speed_1_4_x_on            1/4X     96x96   cut    #1E88E5 -
btn_speed_1_2_x_on            1/2X     96x96   cut    #1E88E5 -
btn_speed_1_x_on              1X       96x96   cut    #1E88E5 -
btn_speed_2_x_on              2X       96x96   cut    #1E88E5 -
btn_speed_4_x_on              4X       96x96   cut    #1E88E5 -
btn_speed_8_x_on              8X       96x96   cut    #1E88E5 -
# shooting screen's battery button: level, and while charging (the _sel ones while its panel is open)
img_battery_power_100_normal  100%     96x48   rect   #43A047 #FFFFFF
img_battery_power_100_sel     100%     96x48   rect   #1B5E20 #FFFFFF
img_battery_power_75_normal   75%      96x48   rect   #9CCC65 #212121
img_battery_power_75_sel      75%      96x48   rect   #689F38 #FFFFFF
img_battery_power_50_normal   50%      96x48   rect   #FDD835 #212121
img_battery_power_50_sel      50%      96x48   rect   #F9A825 #212121
img_battery_power_25_normal   25%      96x48   rect   #FB8C00 #212121
img_battery_power_25_sel      25%      96x48   rect   #E65100 #FFFFFF
img_battery_power_5_normal    5%       96x48   rect   #E53935 #FFFFFF
img_battery_power_5_sel       5%       96x48   rect   #B71C1C #FFFFFF
img_battery_charging_1        Charge   96x48   rect   #9CCC65 #212121
img_battery_charging_2        Charge   96x48   rect   #43A047 #FFFFFF
img_battery_charging_sel_1    Charge   96x48   rect   #689F38 #FFFFFF
img_battery_charging_sel_2    Charge   96x48   rect   #1B5E20 #FFFFFF
# gallery, downloads, USB stick
img_download_start            Save     96x96   rect   #1E88E5 #FFFFFF
img_download_pause            Pause    96x96   rect   #FFB300 #212121
down_black                    Save     128x64  rect   #1E88E5 #FFFFFF
paused_black                  Pause    128x64  rect   #FFB300 #212121
again_black                   Retry    128x64  rect   #FB8C00 #212121
delete_black                  Delete   128x64  rect   #E53935 #FFFFFF
btn_export                    Export   128x64  rect   #43A047 #FFFFFF
img_check_2                   Pick     96x96   rect   #E0E0E0 #212121
img_check_2_sel               Picked   96x96   rect   #1E88E5 #FFFFFF
# settings screens
btn_on                        On       96x96   rect   #1E88E5 #FFFFFF
btn_off                       Off      96x96   rect   #E0E0E0 #212121
btn_show                      Show     96x96   rect   #E0E0E0 #212121
btn_hide                      Hide     96x96   rect   #1E88E5 #FFFFFF
btn_add                       Add      56x56   rect   #1E88E5 #FFFFFF
# music list
btn_search                    Search   96x96   rect   #424242 #FFFFFF
LIST
  w=${size%x*}; h=${size#*x}; r=$((h / 5))
  case $shape in
    circle) draw="circle $((w / 2)),$((h / 2)) $((w / 2)),1"; tw=$((w * 80 / 100)); th=$((h * 45 / 100)) ;;
    *) draw="roundrectangle 0,0,$((w - 1)),$((h - 1)),$r,$r"; tw=$((w * 90 / 100)); th=$((h * 55 / 100))
       [ "$w" -gt "$h" ] && th=$((h * 70 / 100)) ;;
  esac
  compose=Over; [ "$shape" = cut ] && compose=DstOut && ink=black
  "$IM" -size "$size" xc:none -fill "$fill" -draw "$draw" \
    \( -size "${tw}x$th" -background none -fill "$ink" -font "$FONT" -gravity center label:"$(echo "$word" | tr _ ' ')" \) \
    -gravity center -compose "$compose" -composite -strip -define png:exclude-chunks=date,time "PNG32:$OUT/$name.png"
done
