package com.syvovex.contadordemoedasenotas.data;

// Record entity
public class Record {

    /**
     * The id is left out of the constructor and stays 0 until setId is called. Insert turns an id
     * of 0 into a new generated key.
     */
    private long id;

    // Currency code
    private int currency;

    // Title of the record
    private String title;

    // Date and time of the record
    private long datetime;

    // Number of coins in a record
    private int coins;

    // Quantity of each individual coin value in the collection
    private String coinsValues;

    // Number of notes in a record
    private int notes;

    // Quantity of each individual note value in the collection
    private String notesValues;

    /**
     * coinsValues and notesValues map to NOT NULL columns, so pass non-null strings. Only title
     * may be null.
     */
    public Record(int currency, String title, long datetime, int coins, String coinsValues,
                  int notes, String notesValues) {
        this.currency = currency;
        this.title = title;
        this.datetime = datetime;
        this.coins = coins;
        this.coinsValues = coinsValues;
        this.notes = notes;
        this.notesValues = notesValues;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * currency has no setter, so it is fixed when the Record is built. Rows stored before schema
     * version 3 read back as 0.
     */
    public int getCurrency() {
        return currency;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public String getCoinsValues() {
        return coinsValues;
    }

    public void setCoinsValues(String coinsValues) {
        this.coinsValues = coinsValues;
    }

    public int getNotes() {
        return notes;
    }

    public void setNotes(int notes) {
        this.notes = notes;
    }

    public String getNotesValues() {
        return notesValues;
    }

    public void setNotesValues(String notesValues) {
        this.notesValues = notesValues;
    }
}
