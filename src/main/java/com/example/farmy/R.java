package com.example.farmy;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int white = 2131034897;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165350;
        public static int ic_launcher_foreground = 2131165351;
    }
    public static final class id {
        private id() {}
        public static int btnAddStockNumber = 2131230820;
        public static int btnCancelDeleteStockNumber = 2131230821;
        public static int btnCancelStockNumber = 2131230822;
        public static int btnConfirmDeleteStockNumber = 2131230823;
        public static int btnDeleteStockNumber = 2131230824;
        public static int btnDisplayStocks = 2131230825;
        public static int btnExit = 2131230826;
        public static int btnSaveStockNumber = 2131230827;
        public static int btnSendEmail = 2131230828;
        public static int btnStartScanning = 2131230829;
        public static int btnStopScanning = 2131230830;
        public static int constraintLayout = 2131230858;
        public static int etDeleteStockNumber = 2131230916;
        public static int etInsurer = 2131230917;
        public static int etStockNumber = 2131230918;
        public static int etYear = 2131230919;
        public static int previewView = 2131231100;
        public static int tvBarcodeResult = 2131231224;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }
    public static final class style {
        private style() {}
        public static int Base_Theme_Farmy = 2131755097;
        public static int Theme_Farmy = 2131755560;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
    }
}
