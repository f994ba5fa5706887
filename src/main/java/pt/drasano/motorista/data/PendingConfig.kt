package pt.drasano.motorista.data

import org.json.JSONObject

/** Config pendente, com o seu carimbo temporal e os dados do veículo. */
class PendingConfig(val stamp: Long, val config: JSONObject, val vehicle: JSONObject)
