package standin;

/**
 * The tests' own billing: records what the stand-in, which answers unpaid, then reads as paid.
 * Synchronized on the server, as its request handler is.
 */
public class TestBilling {
    /** Says that this transfer was paid, for /user/weixin-charge. */
    public static void markTransferPaid(ApiServer server, String transId) {
        synchronized (server) {
            server.paidTransfers.add(transId);
        }
    }

    /** Buys download credit for a user, for /video/download. */
    public static void grantDownloads(ApiServer server, String phone, int count) {
        synchronized (server) {
            server.users.get(phone).downloads += count;
        }
    }
}
