// Stand-in for the compose media library (com.github.alveren.compose.media), which is not served
// here: the options a Media takes, small working replacements built on media3.
package com.github.alveren.compose.media

/** The view the video is drawn into. */
enum class SurfaceType {
    SurfaceView,
    TextureView,
}

/** How the video fits the space of the Media. */
enum class ResizeMode {
    /** Whole video shown, aspect ratio kept. */
    Fit,
    /** Stretched to fill the space. */
    Fill,
}

/** When the buffering slot of a Media is shown. */
enum class ShowBuffering {
    Never,
    /** Only while buffering with playWhenReady set. */
    WhenPlaying,
    Always,
}
