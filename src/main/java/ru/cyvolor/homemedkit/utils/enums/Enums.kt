/*
 * Enumerations of themes, dose units and drug forms, each tied to a string or drawable resource.
 * DrugType also turns a registry form name into an entry name, and that name back into an icon.
 */
package ru.cyvolor.homemedkit.utils.enums

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import ru.cyvolor.homemedkit.R

enum class Theme(@param:StringRes val title: Int) {
    SYSTEM(R.string.theme_system), LIGHT(R.string.theme_light), DARK(R.string.theme_dark)
}

enum class DoseType(@param:StringRes val title: Int) {
    UNKNOWN(R.string.dose_unknown), PIECES(R.string.dose_pieces), ML(R.string.dose_ml), G(R.string.dose_g)
}

/** Drug forms by a keyword of the registry's form name; an image named after an entry shows its icon. */
enum class DrugType(private val keyword: String, @param:DrawableRes val icon: Int) {
    TABLETS("tablet", R.drawable.vector_type_tablets),
    CAPSULES("capsule", R.drawable.vector_type_capsules),
    LIQUID("solution", R.drawable.vector_type_liquid),
    OINTMENT("ointment", R.drawable.vector_type_ointment),
    UNKNOWN("", R.drawable.vector_type_unknown);

    companion object {
        /**
         * Takes the first entry, in declaration order, whose keyword the form contains (ignoring
         * case). UNKNOWN's empty keyword matches anything, so a null or unmatched form gives
         * UNKNOWN. For example, "Tablets" gives TABLETS.
         */
        fun setIcon(form: String?): String =
            entries.first { form.orEmpty().contains(it.keyword, ignoreCase = true) }.name

        fun iconOf(image: String): Int? = entries.firstOrNull { it.name == image }?.icon
    }
}
