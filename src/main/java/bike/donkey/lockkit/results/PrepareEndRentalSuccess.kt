/*
 * An empty class whose instance only signals that preparing the rental end succeeded.
 */
package bike.donkey.lockkit.results

class PrepareEndRentalSuccess
