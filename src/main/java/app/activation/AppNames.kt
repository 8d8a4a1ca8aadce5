/*
 * Turns a package name into the label shown to users, using a fixed table of known packages.
 */
package app.activation

import androidx.annotation.RestrictTo

@RestrictTo
object AppNames {

    /**
     * pkgName => Displayed App name
     */
    @JvmStatic
    fun toDisplayName(pkgName: String?): String? {
        // Any other name, null included, falls to else and is returned unchanged.
        return when (pkgName) {
            "com.solvilix.news" -> "蓝鲸阅读"
            "com.solvilix.listen" -> "蓝鲸听力口语"
            "com.solvilix.speak" -> "蓝鲸口语"
            "com.solvilix.kaoyan" -> "蓝鲸考研"
            "com.solvilix.sentence" -> "蓝鲸单词英语版"
            "com.solvilix.school" -> "蓝鲸伴学"
            "com.velrator.goods" -> "松果铺"
            else -> pkgName
        }
    }
}
