/*
 * Robolectric test of ObjectFactory and the shared SdkHelper factory. It checks that
 * getObjectFactory throws before init, that classes are made and initialised with the factory, and
 * that instances are cached only where isCachingAllowed says so.
 */
package app.events

import com.phonepe.intent.sdk.api.PhonePeInitException
import com.phonepe.intent.sdk.core.ObjectFactoryInitializationStrategy
import model.Event
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObjectFactoryTest {

    @Test
    fun makesInitialisesAndCachesOnlyWhereAllowed() {
        SdkHelper.objectFactory = null
        // With no factory set, getObjectFactory throws PhonePeInitException.
        assertThrows(PhonePeInitException::class.java) { SdkHelper.getObjectFactory() }
        val factory = TestBackend.initSdk()
        assertSame(factory, SdkHelper.getObjectFactory())

        val manager = factory.get(EventIngestionManager::class.java)
        // EventIngestionManager allows caching, so both calls return one instance.
        assertSame(manager, factory.get(EventIngestionManager::class.java))
        assertSame(factory, manager.objectFactory)
        val event = factory.get(Event::class.java)
        // Event does not allow caching, so each call makes a new one.
        assertNotSame(event, factory.get(Event::class.java))
        assertSame(factory, event.objectFactory)
        // An interface has no constructor, so getDeclaredConstructor throws and getInstance
        // returns null.
        assertNull(factory.getInstance(ObjectFactoryInitializationStrategy::class.java))
    }
}
