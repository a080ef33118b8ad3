/*
 * Checks the resources against the built app. Every field of every nested R class must equal the
 * id that Resources.getIdentifier finds under the same type and name. Each view-binding class must
 * inflate without throwing, which fails if a layout lacks a view its binding looks up.
 */
package uk.co.pelvirel.daymeld

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.pelvirel.daymeld.databinding.ActivityAlarmAlertBinding
import uk.co.pelvirel.daymeld.databinding.ActivityMainBinding
import uk.co.pelvirel.daymeld.databinding.DialogUpdateProgressBinding
import uk.co.pelvirel.daymeld.databinding.ItemOriginGrantBinding

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyIdOfTheGivenRIsTheBuiltResourcesId() {
        R::class.java.classes.forEach { type ->
            type.fields.forEach { field ->
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                // getIdentifier returns 0 when nothing matches, which fails the assertion for that
                // type and name.
                val built = appContext.resources.getIdentifier(name, type.simpleName, appContext.packageName)
                assertEquals("${type.simpleName}/$name", field.getInt(null), built)
            }
        }
    }

    @Test
    fun layoutsHoldTheViewsTheirBindingsLookUp() {
        // Inflation uses the app theme so the layouts' themed attributes resolve as they do in the
        // app.
        val inflater = LayoutInflater.from(ContextThemeWrapper(appContext, R.style.Theme_MurtApp))
        ActivityMainBinding.inflate(inflater)
        ActivityAlarmAlertBinding.inflate(inflater)
        DialogUpdateProgressBinding.inflate(inflater)
        ItemOriginGrantBinding.inflate(inflater)
    }
}
