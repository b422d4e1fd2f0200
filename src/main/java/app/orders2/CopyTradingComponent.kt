package app.orders2

import android.widget.Toast
import settings.AppSettings2

/**
 * What the copy-trading section hands outward: the prompt for the copy-trading product, and the
 * type of the purchase contract a host may give the section.
 */
class CopyTradingComponent {

    class Callbacks {

        /** Makes the purchase contract of a copy-trading product for the host that sells it. */
        interface ContractFactory

        /**
         * Asks for a product: the store screen is the billing section's, so the section tells the
         * user why the product is needed.
         */
        class Handler {
            fun showProduct(productId: String, reason: String) {
                Toast.makeText(AppSettings2.getInstance().context, reason, Toast.LENGTH_LONG).show()
            }
        }
    }
}
