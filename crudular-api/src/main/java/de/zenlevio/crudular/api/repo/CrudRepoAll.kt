package de.zenlevio.crudular.api.repo

import de.zenlevio.crudular.api.BK
import de.zenlevio.crudular.api.HasBK

/** handler for all of them */
interface CrudRepoAll<E: HasBK<K>, K: BK<*>>:
    CrudRepoAfterCreate<E, K>,
    CrudRepoAfterUpdate<E, K>,
    CrudRepoBeforeDelete<E, K>
