package pt.drasano.motorista.core

/** Plataformas de TVDE/mobilidade suportadas. */
enum class Platform(val id: String, val label: String, val packageName: String) {
    UBER("uber", "Uber", "com.ubercab.driver"),
    BOLT("bolt", "Bolt", "ee.mtakso.driver");

    companion object {
        /**
         * A null package never matches, since every entry has a non-null packageName.
         */
        fun fromPackage(pkg: String?): Platform? = entries.find { it.packageName == pkg }
        fun fromId(id: String?): Platform? = entries.find { it.id == id }
    }
}
