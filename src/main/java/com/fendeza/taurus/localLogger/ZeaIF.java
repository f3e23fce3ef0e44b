package com.fendeza.taurus.localLogger;

import IFS.Common.ErrorCode;

import java.util.ArrayList;

/**
 * Schnittstelle zum Zentralen Event Aggregator (ZEA) erlaubt die Uebertragung
 * von Nachrichten an das Central Logging.
 * 
 * 
 */
public interface ZeaIF {
    /**
     * Abgebende Methode
     * 
     * @param retMsgs
     *            Liste von LogEntryDO-Objekten
     */
    public ErrorCode PostMessages(ArrayList retMsgs);
}
