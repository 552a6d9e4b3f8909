package ir.torverix.buyer;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_buyer = 2131165292;
        private drawable() {}
    }
}
