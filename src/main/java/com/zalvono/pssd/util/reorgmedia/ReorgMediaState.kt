/*
 * Lifecycle states of the media reorganization, saved through the repository.
 */
package com.zalvono.pssd.util.reorgmedia

enum class ReorgMediaState {
    IDLE,
    ORGANIZING,
    ERROR
}
