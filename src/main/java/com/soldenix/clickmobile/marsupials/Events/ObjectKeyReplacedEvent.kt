/*
 * Sends a set of Replacement records through an Intent as one serializable extra and offers
 * lookups over it: by temporary key across all collections, or all records of one collection.
 */
package com.soldenix.clickmobile.marsupials.Events

import android.content.Intent

class ObjectKeyReplacedEvent : IEvent {
    companion object {
        private const val KEY_REPLACEMENTS = "r"
    }

    var replacements: HashSet<Replacement> = HashSet(1)

    override fun toIntent(): Intent {
        val intent = Intent(action).apply {
            putExtra(KEY_REPLACEMENTS, replacements)
        }

        return intent
    }

    override fun fromIntent(intent: Intent?) {
        // A null intent or missing extra leaves the current set untouched, and a value that is not
        // a set is ignored as well.
        val obj = intent?.getSerializableExtra(KEY_REPLACEMENTS) ?: return

        if (obj is HashSet<*>) {
            this.replacements = obj as HashSet<Replacement>
        }
    }

    fun getReplacement(tempKey: Int): Replacement? {
        return this.replacements.find { it.fromKey == tempKey }
    }

    /**
     * Builds a new set, so changes to the result do not affect the event.
     */
    fun getReplacements(collection: String): HashSet<Replacement> {
        val replacements = HashSet<Replacement>(0)
        for (replacement in this.replacements) {
            if (replacement.collectionName == collection)
                replacements.add(replacement)
        }

        return replacements
    }

    override fun getAction() = "objKeyChanged"

}
