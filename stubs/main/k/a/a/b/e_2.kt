// SCUBA's CardService under the plug-in's short name.
package k.a.a.b

import net.sf.scuba.smartcards.CardService

object e_2 { fun a(card: Any?): CardService = CardService.getInstance(card) }
