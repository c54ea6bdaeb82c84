/*
 * Stand-in for the courier's fiscal printer, a device. Each printed document is appended as text
 * to a file in the app's files folder, so a run can read what was printed; like the printer's
 * fiscal memory, it keeps the fiscal receipts since the last Z report for the next Z report.
 */
package fiscalprinter;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

public class FiscalPrinter {
    public static final String PAPER_FILE = "printer_paper.txt";
    private final Context context;
    private final SharedPreferences memory;

    public FiscalPrinter(Context context) {
        this.context = context;
        this.memory = context.getSharedPreferences("fiscal_memory", Context.MODE_PRIVATE);
    }

    public void printNonFiscalReceipt(String[] lines) throws IOException {
        print("NON-FISCAL RECEIPT", lines);
    }

    /** A fiscal receipt with the amount without VAT, the VAT and the total; counted for the Z report. */
    public void printFiscalReceipt(int receiptType, String[] lines, String net, String vat, String total) throws IOException {
        print("FISCAL RECEIPT " + receiptType, lines, "NET " + net, "VAT " + vat, "TOTAL " + total);
        memory.edit().putInt("receipts", memory.getInt("receipts", 0) + 1)
                .putString("net", add("net", net)).putString("vat", add("vat", vat)).putString("total", add("total", total))
                .commit();
    }

    /** Prints the fiscal totals since the last Z report and starts a new period. */
    public void printZReport() throws IOException {
        print("Z REPORT", new String[]{"RECEIPTS " + memory.getInt("receipts", 0)},
                "NET " + add("net", "0"), "VAT " + add("vat", "0"), "TOTAL " + add("total", "0"));
        memory.edit().clear().commit();
    }

    private String add(String key, String amount) {
        return new BigDecimal(memory.getString(key, "0")).add(new BigDecimal(amount)).toString();
    }

    private void print(String title, String[] lines, String... totals) throws IOException {
        StringBuilder paper = new StringBuilder(title).append('\n');
        for (String line : lines) {
            paper.append(line).append('\n');
        }
        for (String line : totals) {
            paper.append(line).append('\n');
        }
        try (FileOutputStream out = context.openFileOutput(PAPER_FILE, Context.MODE_APPEND)) {
            out.write(paper.append("----\n").toString().getBytes("UTF-8"));
        }
    }
}
