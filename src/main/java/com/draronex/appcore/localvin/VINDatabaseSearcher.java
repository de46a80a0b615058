package com.draronex.appcore.localvin;

public final class VINDatabaseSearcher {
    public VINDatabase database;

    public VINDatabaseSearcher(VINDatabase database) {
        this.database = database;
    }

    public final boolean validate(String vin) {
        return androidx.constraintlayout.solver.a_2.b(vin);
    }
}
