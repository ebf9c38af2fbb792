/*
 * Turns a scanned QR string into three query values: checkAndGetUri admits only https links on one
 * of three hosts, and parse then requires qc_alias, token and ds_id, throwing ParseFailedException
 * for an unsupported link or any missing parameter.
 */
package com.zalvono.pssd.old.pair

import android.net.Uri

data class QRCodeResultObj(val qcAlias: String, val token: String, val dsId: String) {

  companion object {
    private fun checkAndGetUri(uriString: String): Uri? {
      val uri = Uri.parse(uriString)

      val isHttps = uri.scheme == "https"
      val isFirebaseDynamicLinks = uri.host == "links.example"
      // The short-link host matches only with the exact path /bdapp/, so an extra segment or a
      // missing trailing slash is rejected.
      val isShortLink = uri.host == "short.example" && uri.path == "/bdapp/"
      val isUniversalLink = uri.host == "app.example"

      return if (isHttps && (isFirebaseDynamicLinks || isShortLink || isUniversalLink)) {
        uri
      } else {
        null
      }
    }

    @Throws(Exception::class)
    fun parse(resource: String): QRCodeResultObj {
      val uri = checkAndGetUri(resource) ?: throw ParseFailedException("Unsupported uri $resource")

      val qcAlias = uri.getQueryParameter("qc_alias") ?: throw ParseFailedException("Uri has no qc_alias")
      val token = uri.getQueryParameter("token") ?: throw ParseFailedException("Uri has no token")
      val dsId = uri.getQueryParameter("ds_id") ?: throw ParseFailedException("Uri has no ds_id")

      return QRCodeResultObj(qcAlias, token, dsId)
    }
  }

  class ParseFailedException(reason: String) : RuntimeException(reason)
}
