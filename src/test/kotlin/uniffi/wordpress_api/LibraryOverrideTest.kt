package uniffi.wordpress_api

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

// Surefire runs each test class in a JVM of its own, so the library is not loaded yet here.
class LibraryOverrideTest {
    @Test
    fun theOverridePropertyNamesTheLibraryThatIsLoaded() {
        val property = "uniffi.component.wordpress_api.libraryOverride"
        System.setProperty(property, "no_such_library")
        assertFailsWith<UnsatisfiedLinkError> { addCustom(2, 3) }

        val dir = System.getProperty("jna.library.path")
        val copy = Paths.get(dir, System.mapLibraryName("wordpress_api_copy"))
        Files.copy(Paths.get(dir, System.mapLibraryName("wordpress_api")), copy, REPLACE_EXISTING)
        System.setProperty(property, copy.toString())
        assertEquals(5, addCustom(2, 3))
    }
}
