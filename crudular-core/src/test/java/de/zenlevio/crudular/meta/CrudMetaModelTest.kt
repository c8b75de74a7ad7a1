/*
 * Checks CrudMetaModel against two scanned test packages. The sound model should resolve without
 * findings, while each verification should report a seeded fault of the faulty model. The helpers
 * build a fresh model on every call, so tests share no model. Further tests cover exposure
 * narrowing, the CrudUriService round trips and listener lookup by entity class.
 */
package de.zenlevio.crudular.meta

import de.zenlevio.crudular.api.CrudularException
import de.zenlevio.crudular.api.entity.CrudRestOperations.Companion.OFF
import de.zenlevio.crudular.api.entity.CrudRestOperations.Companion.ON
import de.zenlevio.crudular.api.repo.CrudRepoAfterCreate
import de.zenlevio.crudular.api.rest.CrudExposure
import de.zenlevio.crudular.api.rest.buildExposure
import de.zenlevio.crudular.api.rest.crudExposure
import de.zenlevio.crudular.api.rest.CrudUri
import de.zenlevio.crudular.api.data.ReadResult
import de.zenlevio.crudular.api.meta.MetaType
import de.zenlevio.crudular.model.faulty.BoxSearch
import de.zenlevio.crudular.model.faulty.Stranger
import de.zenlevio.crudular.model.faulty.StrangerSearch
import de.zenlevio.crudular.model.sound.Owner
import de.zenlevio.crudular.model.sound.OwnerDescriptor
import de.zenlevio.crudular.model.sound.OwnerKey
import de.zenlevio.crudular.model.sound.Pet
import de.zenlevio.crudular.model.sound.PetKey
import de.zenlevio.crudular.model.sound.PetKindSearch
import de.zenlevio.crudular.model.sound.PetSearch
import de.zenlevio.crudular.repo.CrudRepositoryListeners
import de.zenlevio.crudular.rest.CrudUriService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows

class CrudMetaModelTest {

    /**
     * Without an argument the CEILING exposure is used, under which ExposureVerification reports
     * nothing on either model.
     */
    private fun sound(exposure: CrudExposure = CrudExposure.CEILING) = CrudMetaModel(listOf(SOUND), exposure)

    private fun faulty() = CrudMetaModel(listOf(FAULTY))

    @Test
    fun `the model yields types, keys, searches, references and unresolved entries`() {
        val model = sound()
        val owner = model.typeOf(Owner::class.java)
        val pet = model.typeOf(Pet::class.java)
        assertEquals(setOf(owner, pet), model.byRepo.getValue("default").toSet())
        // "pets" is Pet's restPath from its @CrudEntity.
        assertSame(pet, model.by("default", "pets"))

        val key = PetKey(OwnerKey("alice"), "rex")
        // The factory takes key segments in field order, with the nested OwnerKey flattened to its
        // name; the accessors return the same two segments.
        assertEquals(key, pet.key.factory(listOf("alice", "rex")))
        assertEquals(listOf("alice", "rex"), pet.key.accessors.map { it(key) })
        assertSame(pet, model.typeOf<Pet>(key))

        assertEquals(PetSearch::class.java, pet.search.type)
        assertEquals(setOf(PetSearch::class.java, PetKindSearch::class.java), pet.searches.map { it.type }.toSet())
        // The owner field of both Pet and PetKey resolves to Owner, because OwnerKey is Owner's
        // key class in the reference map.
        assertSame(owner, pet.entity.fieldsService.getValue("owner").referencedType)
        assertSame(owner, pet.key.fieldsService.getValue("owner").referencedType)
        assertEquals(listOf(pet), owner.referencedBy.values.toList())
        // OwnerDescriptor is the only descriptor of Owner, so it becomes Owner's descriptor.
        assertEquals(OwnerDescriptor::class.java, owner.descriptor?.type)

        val broken = faulty()
        // Box's stranger field points at a key whose entity is not scanned, so its referencedType
        // stays null.
        assertEquals(mapOf(StrangerSearch::class.java to Stranger::class.java), broken.unresolvedSearches)
        assertEquals(null, broken.typeOf<de.zenlevio.crudular.model.faulty.Box>(de.zenlevio.crudular.model.faulty.Box::class.java)
            .entity.fieldsService.getValue("stranger").referencedType)
    }

    @Test
    fun `each built-in verification reports its seeded fault and stays silent on a sound model`() {
        // Exposing Stranger, which the sound model does not contain, gives ExposureVerification a
        // fault to report.
        val unregistered = crudExposure { entity<Stranger>() }.buildExposure()
        val verifications = listOf(
            ReferencedTypeVerification() to faulty(),
            SharedKeyVerification() to faulty(),
            SearchModelVerification() to faulty(),
            UniqueNamesVerification() to faulty(),
            EntityFieldVerification() to faulty(),
            DescriptorModelVerification() to faulty(),
            ExposureVerification(unregistered) to sound(),
        )
        val soundModel = sound()
        verifications.forEach { (verification, broken) ->
            assertNotEquals(emptyList<Finding>(), verification.verify(broken), verification.javaClass.simpleName)
            // ExposureVerification is built here with the unregistered exposure; its check against
            // the sound model uses CEILING, at the end of this test.
            if (verification !is ExposureVerification) {
                assertEquals(emptyList<Finding>(), verification.verify(soundModel), verification.javaClass.simpleName)
            }
        }
        assertEquals(emptyList<Finding>(), ExposureVerification(CrudExposure.CEILING).verify(soundModel))
    }

    @Test
    fun `MetaModelVerification fails at its threshold`() {
        // The same verification runs under two thresholds. With failOn ERROR, the shared BoxKey
        // finding makes verify throw; with default properties nothing throws. ExposureVerification
        // under CEILING finds nothing on the faulty model, so it does not throw either.
        val verifications = listOf(SharedKeyVerification())
        assertThrows<CrudularException> {
            MetaModelVerification(MetaModelVerificationProperties(failOn = Finding.Severity.ERROR), verifications).verify(faulty())
        }
        assertDoesNotThrow { MetaModelVerification(MetaModelVerificationProperties(), verifications).verify(faulty()) }
        assertDoesNotThrow {
            MetaModelVerification(MetaModelVerificationProperties(failOn = Finding.Severity.ERROR), listOf(ExposureVerification(CrudExposure.CEILING)))
                .verify(faulty())
        }
    }

    @Test
    fun `an exposure narrows operations, fields and search conditions as it grants them`() {
        // Only Pet is exposed, with name readable and a search condition on owner. Create, update
        // and delete switch OFF while read and search stay ON. owner stays readable although only
        // name is listed, kind does not, and Owner, left out, loses read.
        val model = sound(crudExposure {
            entity<Pet> { read(Pet::name); search(PetSearch::owner) }
        }.buildExposure())
        val pet = model.typeOf(Pet::class.java)
        with(pet.entity.restOperations) { assertEquals(listOf(OFF, ON, ON, OFF, OFF), listOf(create, read, search, update, delete)) }
        assertEquals(ON, pet.entity.fieldsService.getValue("name").restOperations.read)
        assertEquals(ON, pet.entity.fieldsService.getValue("owner").restOperations.read)
        assertEquals(OFF, pet.entity.fieldsService.getValue("kind").restOperations.read)
        assertEquals(listOf("owner"), pet.search.fieldsRest.map { it.property.name })
        assertEquals(OFF, model.typeOf(Owner::class.java).entity.restOperations.read)

        // A custom search named by the exposure becomes the type's primary search.
        val custom = sound(crudExposure { entity<Pet> { searchCustom<PetKindSearch>() } }.buildExposure())
        assertEquals(PetKindSearch::class.java, custom.typeOf(Pet::class.java).search.type)
    }

    @Test
    fun `CrudUriService turns a key and a search into a path and back`() {
        val uriService = CrudUriService(sound())
        // The space in the owner name is encoded as %20 in the path and decoded again on the way
        // back.
        val key = PetKey(OwnerKey("a b"), "rex")
        val path = uriService.path(key)
        assertEquals(CrudUri("default", "pets", listOf("a b", "rex")), path)
        assertEquals("/pets/a%20b/rex", path.toPath())
        assertEquals(key, uriService.pathToKey("/default/pets/a%20b/rex"))
        assertEquals(key, uriService.uriToKey(path.toURI()))

        // A key-valued condition is rendered as the crudular URI of that key, and pageSize and
        // jitter are joined as "5+2".
        val search = uriService.path(PetSearch(owner = OwnerKey("alice"), pageSize = 5, jitter = 2))
        assertEquals(mapOf("owner" to "crudular://default/owner/alice", "pageSize" to "5+2"), search.params)
        // pathToType recovers Pet from the path rendered for its search.
        assertEquals(Pet::class.java, uriService.pathToType(search.toPath("")).entity.type)
    }

    @Test
    fun `a listener registered for the entity class is found`() {
        // The listener is bound to Owner by its type property, so a lookup for Pet finds nothing.
        val listener = object : CrudRepoAfterCreate<Owner, OwnerKey> {
            override val type = Owner::class.java
            override fun handleAfterCreate(type: MetaType<Owner>, created: ReadResult<Owner, OwnerKey>) = Unit
        }
        val listeners = CrudRepositoryListeners(listOf(listener), emptyList(), emptyList())
        assertSame(listener, listeners.findListener(listeners.create, Owner::class.java))
        assertEquals(null, listeners.findListener(listeners.create, Pet::class.java))
    }

    companion object {
        const val SOUND = "de.zenlevio.crudular.model.sound"
        const val FAULTY = "de.zenlevio.crudular.model.faulty"
    }
}
