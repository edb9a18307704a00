/*
 * Imports passwords from an XLSX, XLS or CSV file named by a plain path or by a content or file
 * URI. parsePasswordFromFile checks the extension and has parseExcelIntoArrayOfArrays read the
 * file into rows of cell values, using Apache POI for workbooks and OpenCSV for CSV. It reads the
 * first row as headers, matches them to PasswordDetailField by known English or Chinese titles,
 * and builds one Password per later row. Rows naming the same tag share Tag objects through the
 * static TAGS_CACHE, which each import clears before and after use. The outcome is a ParserResult
 * carrying either an error message or the passwords.
 */
package com.pelbevia.password.password.excel;

import android.content.ContentResolver;
import android.net.Uri;

import com.pelbevia.password.App;
import com.pelbevia.password.R;
import com.pelbevia.password.data.Password;
import com.pelbevia.password.data.Tag;
import com.pelbevia.password.password.data.PasswordDetailField;

import com.opencsv.CSVReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class PasswordExcelParser {

    private static final String TAG = "ExcelParser";

    /**
     * Only these endings pass isSupported, and each one has its own reader in
     * parseExcelIntoArrayOfArrays.
     */
    private static final String[] SUPPORTED_FILE_EXTENSIONS = {".xlsx", ".xls", ".csv"};

    /**
     * Accepted header spellings per field, matched by findFieldWithTitle; a header row must hold
     * the TITLE, ACCOUNT and PASSWORD entries for an import to go ahead.
     */
    private static final Map<PasswordDetailField, String[]> PASSWORD_DETAIL_FIELD_TITLES = new HashMap<PasswordDetailField, String[]>() {
        {
            put(PasswordDetailField.TITLE, new String[]{"Title", "标题"});
            put(PasswordDetailField.ACCOUNT, new String[]{"Account", "账号"});
            put(PasswordDetailField.PASSWORD, new String[]{"Password", "密码"});
            put(PasswordDetailField.TAGS, new String[]{"Tag", "标签"});
            put(PasswordDetailField.WEBSITE, new String[]{"Website", "网站"});
            put(PasswordDetailField.NOTES, new String[]{"Notes", "备注"});
        }
    };

    /**
     * Maps a trimmed tag title to the one Tag made for it during the current import, so every row
     * naming that tag gets the same object.
     */
    private static final Map<String, Tag> TAGS_CACHE = new HashMap<>();

    /**
     * Like the dispatch below, the check ignores case, so ".XLSX" is accepted.
     */
    private static boolean isSupported(String uri) {
        for (String suffix : SUPPORTED_FILE_EXTENSIONS) {
            if (uri.toLowerCase().endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    private static InputStream getInputStreamFromFilePath(String filePath) throws FileNotFoundException {
        InputStream inputStream;
        if (filePath.startsWith("content://") || filePath.startsWith("file://")) {
            ContentResolver contentResolver = App.getApplication().getContentResolver();
            inputStream = contentResolver.openInputStream(Uri.parse(filePath));
        } else {
            inputStream = new FileInputStream(filePath);
        }

        return inputStream;
    }

    /**
     * Returns a Boolean, a Double or a String according to the evaluated type, so formula cells
     * yield their computed result. Blank, error and other types give an empty string, as does any
     * NullPointerException raised while reading the cell.
     */
    private static Object getCellValue(Row row, int cellIndex, FormulaEvaluator formulaEvaluator) {
        try {
            Cell cell = row.getCell(cellIndex);
            CellValue cellValue = formulaEvaluator.evaluate(cell);

            if (cellValue.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
                return cellValue.getBooleanValue();
            } else if (cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                return cellValue.getNumberValue();
            } else if (cellValue.getCellType() == Cell.CELL_TYPE_STRING) {
                return cellValue.getStringValue();
            }
        } catch (NullPointerException e) {
            return "";
        }
        return "";
    }

    private static String getCellAsString(Row row, int cellIndex, FormulaEvaluator formulaEvaluator) {
        try {
            String text = "";
            Cell cell = row.getCell(cellIndex);
            CellValue cellValue = formulaEvaluator.evaluate(cell);
            if (cellValue.getCellType() == Cell.CELL_TYPE_BOOLEAN) {
                text = "" + cellValue.getBooleanValue();

            } else if (cellValue.getCellType() == Cell.CELL_TYPE_NUMERIC) {
                double number = cellValue.getNumberValue();
                if (DateUtil.isCellDateFormatted(cell)) {
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
                    Date date = DateUtil.getJavaDate(number);
                    text = dateFormat.format(date);
                } else {
                    text = "" + number;
                }
            } else if (cellValue.getCellType() == Cell.CELL_TYPE_STRING) {
                text = "" + cellValue.getStringValue();
            }

            return text;
        } catch (NullPointerException e) {
            return "";
        }
    }

    private static PasswordDetailField findFieldWithTitle(String title) {
        // Drops every U+FEFF byte-order mark, then compares the trimmed header with each known
        // title as written, all-lowercase or all-uppercase. So "title" and "TITLE" match "Title"
        // but "tItle" does not, and null means no field matched.
        title = title.replace("\ufeff", "");
        for (Map.Entry<PasswordDetailField, String[]> entry : PASSWORD_DETAIL_FIELD_TITLES.entrySet()) {
            String[] titles = entry.getValue();
            for (String knownTitle : titles) {
                if (knownTitle.trim().equals(title.trim())
                        || knownTitle.trim().toLowerCase(Locale.ROOT).equals(title.trim())
                        || knownTitle.trim().toUpperCase(Locale.ROOT).equals(title.trim())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private static List<List<Object>> parseCSVIntoArrayOfArrays(String filePath) {
        List<List<Object>> arrayOfArrays = new ArrayList<>();

        try (InputStream inputStream = getInputStreamFromFilePath(filePath)) {
            // No charset is given, so the platform default decodes the bytes, which on Android is
            // UTF-8.
            InputStreamReader reader = new InputStreamReader(inputStream);
            CSVReader csvReader = new CSVReader(reader);
            String[] line;

            while ((line = csvReader.readNext()) != null) {
                List<Object> list = new ArrayList<>();
                for (String cellText : line) {
                    // Strips any leading byte-order marks so that the first header of a file saved
                    // with a BOM still matches its known title.
                    while (cellText.startsWith("\ufeff")) {
                        cellText = cellText.replaceFirst("\ufeff", "");
                    }
                    // Cells stay trimmed strings, so a CSV value never reaches the Double branch
                    // of the row parser.
                    list.add(cellText.trim());
                }
                arrayOfArrays.add(list);
            }

            csvReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, a missing file included, gives null, which parsePasswordFromFile
            // reports as a failed operation.
            return null;
        }

        return arrayOfArrays;
    }

    private static List<List<Object>> parseXLSXIntoArrayOfArrays(String filePath) {
        List<List<Object>> arrayOfArrays = new ArrayList<>();

        // A path not ending in .xlsx, checked without regard to case, gives an empty list rather
        // than null.
        if (filePath.toLowerCase().endsWith(".xlsx")) {
            try (InputStream inputStream = getInputStreamFromFilePath(filePath)) {
                XSSFWorkbook workbook = new XSSFWorkbook(inputStream);
                if (workbook.getNumberOfSheets() > 0) {
                    // Sheets are read in order, and the loop stops after the first sheet that
                    // yields a row, so later sheets count only when every earlier one is empty.
                    for (int idx = 0; idx < workbook.getNumberOfSheets(); idx++) {
                        XSSFSheet sheet = workbook.getSheetAt(idx);
                        XSSFFormulaEvaluator formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();
                        // Cells are read by index, so a cell that was never created still takes
                        // its column's place.
                        for (Row row : sheet) {
                            List<Object> cellList = new ArrayList<>();
                            // getLastCellNum is one past the last used column, so a row whose last
                            // cell is in column 3 yields four values; a row with no cells returns
                            // -1 and adds an empty list.
                            for (int cellIndex = 0; cellIndex < row.getLastCellNum(); cellIndex++) {
                                Object cellValue = getCellValue(row, cellIndex, formulaEvaluator);
                                cellList.add(cellValue);
                            }
                            arrayOfArrays.add(cellList);
                        }

                        if (arrayOfArrays.size() > 0) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }
        return arrayOfArrays;

    }

    private static List<List<Object>> parseXLSIntoArrayOfArrays(String filePath) {
        List<List<Object>> arrayOfArrays = new ArrayList<>();

        if (filePath.toLowerCase().endsWith(".xls")) {
            try (InputStream inputStream = getInputStreamFromFilePath(filePath)) {
                HSSFWorkbook workbook = new HSSFWorkbook(inputStream);
                if (workbook.getNumberOfSheets() > 0) {
                    // Applies the same first-non-empty-sheet rule as the XLSX reader, using the
                    // HSSF classes for the older binary format.
                    for (int idx = 0; idx < workbook.getNumberOfSheets(); idx++) {
                        HSSFSheet sheet = workbook.getSheetAt(idx);
                        HSSFFormulaEvaluator formulaEvaluator = workbook.getCreationHelper().createFormulaEvaluator();
                        for (Row row : sheet) {
                            List<Object> cellList = new ArrayList<>();
                            for (int cellIndex = 0; cellIndex < row.getLastCellNum(); cellIndex++) {
                                Object cellValue = getCellValue(row, cellIndex, formulaEvaluator);
                                cellList.add(cellValue);
                            }
                            arrayOfArrays.add(cellList);
                        }

                        if (arrayOfArrays.size() > 0) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return arrayOfArrays;
    }


    /**
     * Picks a reader by the lowercased ending. Null from a reader means the file could not be
     * read, while an empty list leaves nothing to import.
     */
    private static List<List<Object>> parseExcelIntoArrayOfArrays(String filePath) {
        if (filePath.toLowerCase().endsWith(".xlsx")) {
            return parseXLSXIntoArrayOfArrays(filePath);
        } else if (filePath.toLowerCase().endsWith(".xls")) {
            return parseXLSIntoArrayOfArrays(filePath);
        } else if (filePath.toLowerCase().endsWith(".csv")) {
            return parseCSVIntoArrayOfArrays(filePath);
        } else {
            return new ArrayList<>();
        }
    }

    public static ParserResult parsePasswordFromFile(String path) {
        // Clears the cache first so no Tag from an earlier import is reused.
        TAGS_CACHE.clear();
        if (!isSupported(path)) {
            return new ParserResult(App.getApplication().getString(R.string.unsupported_file));
        }
        List<Password> passwordsResult = new ArrayList<>();

        List<List<Object>> rows = parseExcelIntoArrayOfArrays(path);
        if (rows == null) {
            return new ParserResult(App.getApplication().getString(R.string.operation_failed));
        }

        // Needs a header row, at least one data row and at least three header cells, since three
        // required columns must exist; otherwise the result holds an empty list and no error
        // message.
        if (rows.size() > 1 && rows.get(0).size() >= 3) {
            Map<PasswordDetailField, Integer> fieldColumnIndexes = new HashMap<>();
            List<Object> titles = rows.get(0);
            // A title found in two header columns maps to the later column, because put overwrites
            // the earlier index.
            for (int i = 0; i < titles.size(); i++) {
                PasswordDetailField field = findFieldWithTitle(String.valueOf(titles.get(i)));
                if (field != null) {
                    fieldColumnIndexes.put(field, i);
                }
            }
            String errorMessage = "";

            // Required columns are checked in the order title, account, password, and only the
            // first missing one is reported.
            if (!fieldColumnIndexes.containsKey(PasswordDetailField.TITLE)) {
                errorMessage = App.getApplication().getString(R.string.title_column_not_found);
            } else if (!fieldColumnIndexes.containsKey(PasswordDetailField.ACCOUNT)) {
                errorMessage = App.getApplication().getString(R.string.account_column_not_found);
            } else if (!fieldColumnIndexes.containsKey(PasswordDetailField.PASSWORD)) {
                errorMessage = App.getApplication().getString(R.string.password_column_not_found);
            }

            if (errorMessage.length() > 0) {
                return new ParserResult(errorMessage);
            }

            // Counts blank rows since the last non-blank one.
            int countOfRowElementIsEmpty = 0;

            for (int i = 1; i < rows.size(); i++) {
                List<Object> row = rows.get(i);
                Set<Map.Entry<PasswordDetailField, Integer>> entrySet = fieldColumnIndexes.entrySet();
                // Starts each row from Password.empty(), so columns that are skipped or absent
                // keep its default values.
                Password password = Password.empty();
                boolean isRowElementEmpty = true;
                for (Map.Entry<PasswordDetailField, Integer> entry : entrySet) {
                    PasswordDetailField field = entry.getKey();
                    Integer column = entry.getValue();
                    // A row shorter than the header, such as one whose trailing cells are empty,
                    // leaves the missing fields at their defaults.
                    if (column >= row.size()) {
                        continue;
                    }
                    Object value = row.get(column);
                    // Grouping is off, and NumberFormat.getInstance() follows the default locale
                    // with at most three fraction digits. In an English locale, 1234567.0 becomes
                    // "1234567" and 3.14159 becomes "3.142".
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    numberFormat.setGroupingUsed(false);
                    String text;
                    if (value instanceof Double) {
                        text = numberFormat.format(value);
                    } else {
                        // Strings and Booleans go through String.valueOf, so a Boolean true cell
                        // becomes the text "true".
                        text = String.valueOf(value);
                    }
                    // One matched column with non-blank text is enough to keep the row.
                    if (value != null && text.trim().length() > 0) {
                        isRowElementEmpty = false;
                    }
                    switch (field) {
                        case TITLE:
                            password.setTitle(text);
                            break;
                        case ACCOUNT:
                            password.setAccount(text);
                            break;
                        case PASSWORD:
                            password.setPassword(text);
                            break;
                        case WEBSITE:
                            password.setWebsite(text);
                            break;
                        case NOTES:
                            password.setNotes(text);
                            break;
                        case TAGS:
                            // Tags are split on commas and looked up by their trimmed text, so " a"
                            // and "a" share one Tag; an empty piece names no tag.
                            String[] tagTitles = text.split(",");
                            List<Tag> passwordTags = new ArrayList<>();
                            for (String tagTitle : tagTitles) {
                                tagTitle = tagTitle.trim();
                                if (tagTitle.isEmpty()) {
                                    continue;
                                }
                                Tag cachedTag = TAGS_CACHE.get(tagTitle);
                                if (cachedTag != null) {
                                    passwordTags.add(cachedTag);
                                } else {
                                    Tag newTag = new Tag(tagTitle);
                                    TAGS_CACHE.put(tagTitle, newTag);
                                    passwordTags.add(newTag);
                                }
                            }
                            password.setTags(passwordTags);
                            break;
                        default:
                    }
                }
                // Blank rows add no Password and lengthen the run of blank rows; any kept row
                // resets that run to zero.
                if (isRowElementEmpty) {
                    countOfRowElementIsEmpty++;
                } else {
                    countOfRowElementIsEmpty = 0;
                    passwordsResult.add(password);
                }
                // Empty rows are counted consecutively, so three empty rows in a row end the
                // import.
                if (countOfRowElementIsEmpty >= 3) {
                    // Stop reading once three empty rows have been seen
                    break;
                }
            }
        }

        // Cleared again so the static map holds no Tags between imports, even though the returned
        // passwords still reference them.
        TAGS_CACHE.clear();
        return new ParserResult(passwordsResult);
    }


    /**
     * Each constructor fills one field and leaves the other at its default, so an error result has
     * an empty password list and a successful one has an empty message.
     */
    public static class ParserResult {

        private String mErrorMessage = "";
        private List<Password> mPasswords = new ArrayList<>();

        public ParserResult(String errorMessage) {
            this.mErrorMessage = errorMessage;
        }

        public ParserResult(List<Password> passwords) {
            this.mPasswords = passwords;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }

        public List<Password> getPasswords() {
            return mPasswords;
        }

        /**
         * Both setters return this so calls can be chained.
         */
        public ParserResult setErrorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
            return this;
        }

        public ParserResult setPasswords(List<Password> passwords) {
            mPasswords = passwords;
            return this;
        }
    }

}
