package com.velrator.goods.photo

/**
 * Public addresses of uploaded media: each bucket is served by the CDN under its own host, so
 * bucket "media-image1" and key "storage_media_image/ab/c.png" give
 * https://media-image1.conchcdn.example/storage_media_image/ab/c.png.
 */
object ImageUrlBuilder {

    private const val CDN_DOMAIN = "conchcdn.example"

    @JvmStatic
    fun buildBaydnUrl(bucketName: String, key: String): String =
        "https://$bucketName.$CDN_DOMAIN/${key.trimStart('/')}"
}
