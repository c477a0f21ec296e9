#!/bin/sh
# Makes the NOVA stand-in's media once (Debian's ffmpeg): SMPTE bars and a 440 Hz tone,
# 320x180 H.264 baseline 25 fps + AAC 32 kHz mono. The audio is one AAC frame shorter than the
# picture, so with the encoder's priming frame both streams span exactly the same time and
# live.ts loops without a gap (Media.java). Run in stubs/server/media/.
set -e
bars() { echo "-f lavfi -i smptebars=size=320x180:rate=25:duration=$1 -f lavfi -i sine=frequency=440:sample_rate=32000:duration=$2"; }
ENC="-c:v libx264 -profile:v baseline -preset veryfast -pix_fmt yuv420p -b:v 120k -maxrate 150k -bufsize 300k -g 50 -keyint_min 50 -sc_threshold 0 -c:a aac -b:a 48k -ac 1 -map_metadata -1 -fflags +bitexact"
# HLS for titles: 6 s in three 2 s segments.
ffmpeg -v error -y $(bars 6 5.968) $ENC -f hls -hls_time 2 -hls_playlist_type vod -hls_segment_filename 'seg%d.ts' index.m3u8
# MPEG-TS for live: 4 s, one PES per frame so every frame has its own timestamp.
ffmpeg -v error -y $(bars 4 3.968) $ENC -f mpegts -pes_payload_size 0 live.ts
# Whole files for direct playback and downloads: 12 s, so a saved position past 5 s can resume.
ffmpeg -v error -y $(bars 12 11.968) $ENC -movflags +faststart title.mp4
ffmpeg -v error -y $(bars 12 11.968) $ENC title.mkv
