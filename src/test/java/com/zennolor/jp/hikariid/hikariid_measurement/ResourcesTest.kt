/*
 * Checks that the generated R class matches the packaged resources. Every field of every R inner
 * class must resolve to a resource of that type and name. Dots in entry names are compared as
 * underscores, because R field names carry underscores where resource names have dots.
 */
package com.zennolor.jp.hikariid.hikariid_measurement

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ResourcesTest {
    @Test
    fun checkedInIdsResolveToTheirResources() {
        val resources = ApplicationProvider.getApplicationContext<Context>().resources
        // Pins R.color.black's numeric id, so a change in id assignment fails here.
        assertEquals(0x7f040020, R.color.black)
        assertEquals("HikariID Measurement", resources.getString(R.string.app_name))
        for (type in R::class.java.declaredClasses) {
            for (field in type.fields) {
                val id = field.getInt(null)
                assertEquals(type.simpleName + "/" + field.name, resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id).replace('.', '_'))
            }
        }
    }
}
