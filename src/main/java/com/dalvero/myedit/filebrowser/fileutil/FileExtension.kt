/*
 * Sorts files into image, video, archive and text groups by checking a lowercased extension
 * against fixed sets of extensions. Each group has two checks: one takes a bare extension, the
 * other takes a file name and uses the text after its last dot. The text group is the union of six
 * smaller sets, built once when the object is first used. The archive name check first looks for
 * the compound .tar.* endings before falling back to the plain extension.
 */
package com.dalvero.myedit.filebrowser.fileutil

object FileExtension {
    
    // 일반 텍스트 파일 확장자
    private val generalText = setOf("txt", "log", "md", "rst")
    
    // 소스 코드 확장자
    private val sourceCode = setOf(
        "c", "cpp", "h", "java", "kt", "kts", "swift", "js", "ts", "py", "go", 
        "rs", "cs", "php", "sh", "bat", "cmd", "ps1"
    )
    
    // 설정/구성 파일 확장자
    private val config = setOf(
        "json", "xml", "yaml", "yml", "ini", "cfg", "conf", "properties", 
        "env", "toml"
    )
    
    // 웹 관련 파일 확장자
    private val web = setOf(
        "html", "htm", "css", "svg"
    )
    
    // 빌드/버전관리 관련 파일 확장자
    private val build = setOf(
        "gradle", "pom", "cmake", "makefile", "gitignore", "gitattributes"
        ,"editorconfig"
    )
    
    // 문서 관련 파일 확장자
    private val document = setOf(
        "csv", "tsv", "sql", "diff", "patch"
    )
    
    // 이미지 파일 확장자
    private val image = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "ico", "tiff", "tif")
    
    // 비디오 파일 확장자
    private val video = setOf("mp4", "avi", "mkv", "mov", "wmv", "flv", "webm", "m4v", "3gp")
    
    // 압축 파일 확장자
    private val archive = setOf(
        "zip", "rar", "7z", "tar", "gz", "bz2", "xz", "tar.gz", "tar.bz2", 
        "tar.xz", "tgz", "jar", "apk", "aar", "egg", "alz"
    )
    
    // 모든 텍스트/코드 확장자
    private val allTextExtensions = generalText + sourceCode + config + web + build + document
    
    // 이미지 확장자인지 확인
    fun isImageExtension(extension: String): Boolean {
        // Lowercasing lets "PNG" or "Jpg" match the lowercase entries in the set.
        return image.contains(extension.lowercase())
    }
    
    // 이미지 파일인지 확인 (파일명으로)
    fun isImageFile(fileName: String): Boolean {
        // With "" as the default, a name without a dot gives an empty extension that no set
        // contains, so the result is false; "photo.JPG" gives "jpg" and the result is true.
        val extension = fileName.substringAfterLast('.', "").lowercase()
        return image.contains(extension)
    }
    
    // 비디오 확장자인지 확인
    fun isVideoExtension(extension: String): Boolean {
        return video.contains(extension.lowercase())
    }
    
    // 비디오 파일인지 확인 (파일명으로)
    fun isVideoFile(fileName: String): Boolean {
        val extension = fileName.substringAfterLast('.', "").lowercase()
        return video.contains(extension)
    }
    
    // 압축 파일 확장자인지 확인
    fun isArchiveExtension(extension: String): Boolean {
        return archive.contains(extension.lowercase())
    }
    
    // 압축 파일인지 확인 (파일명으로)
    fun isArchiveFile(fileName: String): Boolean {
        val lowerFileName = fileName.lowercase()
        // 복합 확장자 처리 (tar.gz, tar.bz2 등)
        return if (lowerFileName.endsWith(".tar.gz") || lowerFileName.endsWith(".tar.bz2") || 
                lowerFileName.endsWith(".tar.xz")) {
            true
        } else {
            // 일반적인 확장자 추출
            val extension = fileName.substringAfterLast('.', "").lowercase()
            archive.contains(extension)
        }
    }
    
    // 텍스트 확장자인지 확인
    fun isTextExtension(extension: String): Boolean {
        return allTextExtensions.contains(extension.lowercase())
    }
    
    // 텍스트 파일인지 확인 (파일명으로)
    fun isTextFile(fileName: String): Boolean {
        // A dotfile such as ".gitignore" gives "gitignore", which is in the build set, so it
        // counts as text.
        val extension = fileName.substringAfterLast('.', "").lowercase()
        return allTextExtensions.contains(extension)
    }
}
