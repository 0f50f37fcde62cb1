#!/usr/bin/env python3
"""Makes the small media the stand-in server and the app's assets ship (run once; the results are committed).

    python3 stubs/server/make_media.py        (from the repository root; needs ffmpeg: apt-get install -y ffmpeg)

For each clip: a 2 s, 12 fps, 320x240 H.264 + AAC MP4 (a plain coloured field with one light box moving
over it), its .mp4.lmks landmark file, a 4:3 artwork JPEG and a small thumbnail JPEG.
The .lmks layout is the one facecore/frame/LandmarkFile reads (big-endian, as java.nio writes it):
a header of 8 ints {magic 0x1cd328f9, faceCount, version 1, record count, 0, 0, 0, 0}, then one record of
144 shorts per video frame; a record starting with -1 means "no face in this frame" (all -1 here).
Also writes the plain placeholder photos assets/face_photo_default.jpg and assets/template.jpg.
"""
import os
import struct
import subprocess

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
MEDIA = os.path.join(ROOT, "stubs", "server", "data", "media")
ASSETS = os.path.join(ROOT, "src", "main", "assets")

WIDTH, HEIGHT, FPS, SECONDS = 320, 240, 12, 2
FRAMES = FPS * SECONDS

# name, folder, field colour, box colour, box motion (x, y expressions of t)
CLIPS = [
    ("clip_a", MEDIA, "0x3366cc", "0xf0c8a0", "40+t*80", "60"),
    ("clip_b", MEDIA, "0x2e8b57", "0xf5deb3", "120", "20+t*50"),
    ("clip_c", MEDIA, "0x6a3d9a", "0xffe4c4", "200-t*60", "70"),
    ("bundled_1", os.path.join(ASSETS, "cache"), "0xd2691e", "0xfaebd7", "60+t*60", "70"),
    ("bundled_2", os.path.join(ASSETS, "cache"), "0x008080", "0xffdab9", "160", "30+t*40"),
]


def ffmpeg(*args):
    subprocess.run(["ffmpeg", "-hide_banner", "-loglevel", "error", "-y"] + list(args), check=True)


def write_lmks(path, frames, face_count=1):
    with open(path, "wb") as f:
        f.write(struct.pack(">8i", 0x1cd328f9, face_count, 1, frames, 0, 0, 0, 0))
        record = struct.pack(">144h", *([-1] * 144))
        for _ in range(frames):
            f.write(record)


def make_clip(name, folder, field, box, x, y):
    os.makedirs(folder, exist_ok=True)
    mp4 = os.path.join(folder, name + ".mp4")
    video = ("color=c=%s:s=%dx%d:r=%d:d=%d,drawbox=x='%s':y='%s':w=80:h=100:color=%s:t=fill"
             % (field, WIDTH, HEIGHT, FPS, SECONDS, x, y, box))
    ffmpeg("-f", "lavfi", "-i", video,
           "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=22050:duration=%d" % SECONDS,
           "-c:v", "libx264", "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-crf", "30",
           "-c:a", "aac", "-b:a", "24k", "-ac", "1", "-shortest", "-movflags", "+faststart",
           "-map_metadata", "-1", "-fflags", "+bitexact", "-flags:v", "+bitexact", "-flags:a", "+bitexact",
           mp4)
    write_lmks(mp4 + ".lmks", FRAMES)
    ffmpeg("-ss", "1", "-i", mp4, "-frames:v", "1", "-q:v", "6", os.path.join(folder, name + ".jpg"))
    ffmpeg("-ss", "1", "-i", mp4, "-frames:v", "1", "-vf", "scale=120:90", "-q:v", "6",
           os.path.join(folder, name + "_thumb.jpg"))


def make_photo(path, colour):
    ffmpeg("-f", "lavfi", "-i", "color=c=%s:s=600x600:d=1" % colour, "-frames:v", "1", "-q:v", "6", path)


if __name__ == "__main__":
    for clip in CLIPS:
        make_clip(*clip)
    make_photo(os.path.join(ASSETS, "face_photo_default.jpg"), "0xe0b89a")
    make_photo(os.path.join(ASSETS, "template.jpg"), "0xc8a080")
