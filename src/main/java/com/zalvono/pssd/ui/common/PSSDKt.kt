package com.zalvono.pssd.ui.common
