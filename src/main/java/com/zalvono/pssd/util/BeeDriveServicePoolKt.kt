package com.zalvono.pssd.util
