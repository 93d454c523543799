/*
 * Builds plain-text receipts and reports as fixed-width lines, 48 columns for the printer, or for
 * shifts a width chosen by device size. Each builder reads labels from Android string resources,
 * seller data from ContextKeeper settings and amounts through ContextKeeper.currencyString. It
 * frames a heading with delimiter rows and lists articles in a name column padded or cut so the
 * amount ends each line. The text ends with a total. center and the row-width constants set the
 * layout, and every builder logs the finished text before returning it.
 */
package ru.lorrorex.swterminal.utils;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Strings;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.Article;
import ru.lorrorex.schoolwalletapi.api.data.ReportList;
import ru.lorrorex.schoolwalletapi.api.data.SaleWrite;
import ru.lorrorex.schoolwalletapi.api.data.Shift;
import ru.lorrorex.swterminal.Constants;
import ru.lorrorex.swterminal.R;

public class Receipt {

    /**
     * Characters per printed line; printer layouts size delimiters and article columns to it.
     */
    public static final int PRINTER_LETTERS_IN_ROW = 48;
    /**
     * Narrower width used by getShiftReportString when Constants.isLargeTablet is false.
     */
    public static final int SCREEN_LETTERS_IN_ROW = 23;


    public static final String SONIC_PAY_ASCII =
            "    _____            _       _____\n" +
            "   |   __| ___  ___ |_| ___ |  _  | ___  _ _\n" +
            "   |__   || . ||   || ||  _||   __|| .'|| | |\n" +
            "   |_____||___||_|_||_||___||__|   |__,||_  |\n" +
            "               http://shop.example      |___|\n" +
            "\n";

    public static final String SONIC_PAY =
            "                                                \n" +
            "                                                \n" +
            "                                                \n" +
            "                                                \n" +
            "                    SonicPay                    \n";

    /**
     * Pads both sides with half the spare width, rounded down. With length 48 and a 13-character
     * str, the 35 spare characters give 17 spaces on each side and a 47-character result. A spare
     * of 1 or less returns str unchanged.
     */
    public static String center(int length, String str) {
        if(length - str.length() > 1) {
            String repeat = Strings.repeat(" ", (length - str.length()) / 2);
            return repeat+str+repeat;
        }
        return str;
    }

    /**
     * Sale receipt: a strongly delimited order-number heading, then date, seller name and tax ids,
     * then buyer and article lines and the total, ending in three newlines.
     */
    public static String getReceiptString(SaleWrite saleWrite) {

        String delimiter = Strings.repeat("-", PRINTER_LETTERS_IN_ROW)+"\n";
        String delimiterStrong = Strings.repeat("*", PRINTER_LETTERS_IN_ROW)+"\n";

        Context context = ContextKeeper.getContext();
        StringBuilder strBuilder  = new StringBuilder(delimiterStrong);
        strBuilder.append(center(PRINTER_LETTERS_IN_ROW, context.getString(R.string.receipt_number)+saleWrite.getOrderid()));
        strBuilder.append("\n");
        strBuilder.append(delimiterStrong);
        strBuilder.append(context.getString(R.string.receipt_date)).append(" ").append(saleWrite.getDate()).append("\n");
        strBuilder.append(context.getString(R.string.receipt_seller)).append(": ").append(ContextKeeper.getSettings().getSubscriberName()).append("\n");
        strBuilder.append(context.getString(R.string.receipt_inn_ogrn)).append(ContextKeeper.getSettings().getINN());
        strBuilder.append("/").append(ContextKeeper.getSettings().getOGRN()).append("\n");

        // A buyer id equal to Constants.CASH_PAYMENT_ID gets no student line; getBuyerid must be
        // non-null for equals.
        if(saleWrite.getBuyerid().equals(Constants.CASH_PAYMENT_ID)) {
            strBuilder.append("\n"); // пустая строка
        } else {
            strBuilder.append(delimiter);
            strBuilder.append(context.getString(R.string.receipt_studentid)).append(" ").append(saleWrite.getBuyerid()).append("\n");
        }

        // Without an item list the receipt prints a single receipt_food line instead of the
        // article block.
        if(saleWrite.getItems()!=null) {

            strBuilder.append(delimiter);

            int maxlength;
            for (Article a : saleWrite.getItems()) {
                // The amount part is a space, the formatted quantity, " =" and the line price
                // times quantity.
                String strAmount = " "+String.format(context.getString(R.string.receipt_amount), a.getQuantity())+" =" + ContextKeeper.currencyString(a.getPrice()*a.getQuantity());
                // The name column gets the rest of the row. If strAmount is 15 characters,
                // maxlength is 33, so a 40-character name is cut to 33 and a 10-character name
                // gets 23 trailing spaces, and every line is 48 wide.
                maxlength = PRINTER_LETTERS_IN_ROW - strAmount.length();
                String articleName = a.getName();
                strBuilder.append(articleName.length()>maxlength?(articleName.substring(0, maxlength)):(articleName+ Strings.repeat(" ", maxlength - articleName.length())));
                strBuilder.append(strAmount).append("\n");
            }

            strBuilder.append(delimiter);
        } else {
            strBuilder.append(context.getString(R.string.receipt_food)).append("\n");
        }

        // The total comes from saleWrite.getSum, not from adding up the item lines.
        String sum = ContextKeeper.currencyString(saleWrite.getSum());

        strBuilder.append(context.getString(R.string.receipt_total)).append(" ").append(sum);
        strBuilder.append("\n\n\n");

        Log.d("::", strBuilder.toString());

        return strBuilder.toString();

    }

    /**
     * Produces the same text as getSaleReportString.
     */
    public static String getReportString(ReportList reportList) {
        return getSaleReportString(reportList);
    }

    /**
     * Summary report with no article list: date, seller id and name, order count between dashed
     * rows, and total.
     */
    public static String getFreesaleReportString(ReportList reportList) {

        Context context = ContextKeeper.getContext();

        // These delimiters carry no newline, so each append adds one.
        String delimiter = Strings.repeat("-", PRINTER_LETTERS_IN_ROW);
        String delimiterStrong = Strings.repeat("_", PRINTER_LETTERS_IN_ROW-1)+"=";

        StringBuilder strBuilder  = new StringBuilder("");
        strBuilder.append(context.getString(R.string.receipt_date)).append(" ").append(reportList.getDate()).append("\n");
        strBuilder.append(context.getString(R.string.receipt_seller)).append(": ").append(ContextKeeper.getSettings().getSubscriberID()).append(" ").append(ContextKeeper.getSettings().getSubscriberName()).append("\n");
        strBuilder.append(delimiter).append("\n");
        strBuilder.append(context.getString(R.string.receipt_total_orders)).append(": ").append(reportList.getQuantity()).append("\n");
        strBuilder.append(delimiter).append("\n");

        String sum = ContextKeeper.currencyString(reportList.getSum());

        strBuilder.append(context.getString(R.string.receipt_total)).append(" ").append(sum);
        strBuilder.append("\n\n\n");

        Log.d("::", strBuilder.toString());

        return strBuilder.toString();

    }

    /**
     * Per-article report, like a receipt except that each line shows getArticlesum rather than
     * price times quantity. Articles with quantity 0 or less are left out, and a null article list
     * drops the whole dashed block.
     */
    public static String getSaleReportString(ReportList reportList) {

        String delimiter = Strings.repeat("-", PRINTER_LETTERS_IN_ROW)+"\n";
        String delimiterStrong = Strings.repeat("*", PRINTER_LETTERS_IN_ROW)+"\n";

        Context context = ContextKeeper.getContext();
        StringBuilder strBuilder  = new StringBuilder(delimiterStrong);
        strBuilder.append(center(PRINTER_LETTERS_IN_ROW, context.getString(R.string.receipt_report)+" "+reportList.getDate())).append("\n");
        strBuilder.append(delimiterStrong);
        strBuilder.append(context.getString(R.string.receipt_seller)).append(": \n");
        strBuilder.append(context.getString(R.string.receipt_inn_ogrn)).append(ContextKeeper.getSettings().getINN());
        strBuilder.append("/").append(ContextKeeper.getSettings().getOGRN()).append("\n");
        strBuilder.append(ContextKeeper.getSettings().getSubscriberName()).append("\n");

        if(reportList.getArticles()!=null) {

            strBuilder.append(delimiter);

            int maxlength;
            for (Article a : reportList.getArticles()) {
                if(a.getQuantity()>0) {
                    String strAmount = " " + String.format(context.getString(R.string.receipt_amount), a.getQuantity()) + " =" + ContextKeeper.currencyString(a.getArticlesum());
                    maxlength = PRINTER_LETTERS_IN_ROW - strAmount.length();
                    String articleName = a.getName();
                    strBuilder.append(articleName.length() > maxlength ? (articleName.substring(0, maxlength)) : (articleName + Strings.repeat(" ", maxlength - articleName.length())));
                    strBuilder.append(strAmount).append("\n");
                }
            }

            strBuilder.append(delimiter);
        }

        strBuilder.append(context.getString(R.string.receipt_total)).append(" ").append(ContextKeeper.currencyString(reportList.getSum()));
        strBuilder.append("\n\n\n");

        Log.d("::", strBuilder.toString());

        return strBuilder.toString();

    }

    /**
     * Shift summary with an approved section and a repaid section; the row width is 48 on large
     * tablets and 23 otherwise.
     */
    public static String getShiftReportString(Shift shift, Context context) {

        int letterInRow = Constants.isLargeTablet(context)?PRINTER_LETTERS_IN_ROW:SCREEN_LETTERS_IN_ROW;

        String delimiter = Strings.repeat("-", letterInRow)+"\n";
        String delimiterStrong = Strings.repeat("*", letterInRow)+"\n";

        StringBuilder strBuilder  = new StringBuilder(delimiterStrong);
        strBuilder.append(center(letterInRow, context.getString(R.string.shift_shift)+" "+shift.getShiftid())).append("\n");
        strBuilder.append(delimiterStrong);
        strBuilder.append(context.getString(R.string.receipt_seller)).append(": \n");
        strBuilder.append(shift.getSubscribername()).append("\n");
        strBuilder.append(delimiter);

        // A section is printed only when it exists and its sum is positive; its article list is
        // then iterated without a null check.
        if(shift.getApproved()!=null && shift.getApproved().getSum()>0) {
            strBuilder.append(center(letterInRow, context.getString(R.string.report_approved))).append("\n");

            int maxlength;
            for (Article a : shift.getApproved().getArticles()) {
                if(a.getQuantity()>0) {
                    String strAmount = " " + String.format(context.getString(R.string.receipt_amount), a.getQuantity()) + " =" + ContextKeeper.currencyString(a.getArticlesum());
                    // At width 23 a 25-character strAmount gives maxlength -2, which substring
                    // would reject, so the guard below resets it.
                    maxlength = letterInRow - strAmount.length();
                    String articleName = a.getName();
                    if (maxlength < 0) {
                        maxlength = articleName.length(); // the amount alone is wider than the row: the name is kept whole
                    }
                    strBuilder.append(articleName.length() > maxlength ? (articleName.substring(0, maxlength)) : (articleName + Strings.repeat(" ", maxlength - articleName.length())));
                    strBuilder.append(strAmount).append("\n");
                }
            }

            // Ends with two newlines; the repaid section adds two more, which leaves a gap between
            // sections.
            strBuilder.append(context.getString(R.string.receipt_total)).append(" ").append(ContextKeeper.currencyString(shift.getApproved().getSum())).append("\n\n");
        }

        if(shift.getRepaid()!=null && shift.getRepaid().getSum()>0) {
            strBuilder.append("\n\n");
            strBuilder.append(center(letterInRow, context.getString(R.string.report_repaid))).append("\n");

            int maxlength;
            for (Article a : shift.getRepaid().getArticles()) {
                if(a.getQuantity()>0) {
                    String strAmount = " " + String.format(context.getString(R.string.receipt_amount), a.getQuantity()) + " =" + ContextKeeper.currencyString(a.getArticlesum());
                    maxlength = letterInRow - strAmount.length();
                    String articleName = a.getName();
                    if (maxlength < 0) {
                        maxlength = articleName.length(); // the amount alone is wider than the row: the name is kept whole
                    }
                    strBuilder.append(articleName.length() > maxlength ? (articleName.substring(0, maxlength)) : (articleName + Strings.repeat(" ", maxlength - articleName.length())));
                    strBuilder.append(strAmount).append("\n");
                }
            }

            // Only the repaid section ends in three trailing newlines; if it is skipped, the text
            // ends after the approved total's two.
            strBuilder.append(context.getString(R.string.receipt_total)).append(" ").append(ContextKeeper.currencyString(shift.getRepaid().getSum()));
            strBuilder.append("\n\n\n");

        }

        Log.d("::", strBuilder.toString());

        return strBuilder.toString();

    }

}
