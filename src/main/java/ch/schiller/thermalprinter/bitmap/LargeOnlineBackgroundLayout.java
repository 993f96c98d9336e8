/*
 * Background layout for wide pages: places text sprites for patient name and ID, date and time,
 * report name and up to three address lines at the top, and resolution, device, info, technician,
 * filter and page number at the bottom. Most sprites sit in a BorderSpriteLayout, placed by border
 * alignment within a 5 mm margin. The four patient name and ID sprites sit in an
 * UnmanagedSpriteLayout and get explicit coordinates in relayoutSprites. The setters only change
 * sprite text, and setPatientInfoText and setHeartRate change nothing. render draws the base
 * background, then the border sprites, then the patient sprites.
 */
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.commons.I18N;
import ch.schiller.thermalprinter.PrintGeometry;

import java.awt.Font;

public final class LargeOnlineBackgroundLayout extends AbstractBackgroundLayout {

    /**
     * Margin in millimetres on every side; X and Y are converted separately because the X
     * conversion depends on paper speed.
     */
    private static final float PRINT_MARGIN = 5.0f;

    /**
     * Holds the header and footer sprites, each placed by horizontal and vertical alignment inside
     * the margin.
     */
    private final BorderSpriteLayout pageLayout;
    private final float margin = PRINT_MARGIN;

    private TextSprite nameLabelSprite;
    private TextSprite patientNameSprite;
    private TextSprite patientIdLabelSprite;
    private TextSprite patientIdSprite;

    private TextSprite dateTimeSprite;
    private TextSprite addressSprite1;
    private TextSprite addressSprite2;
    private TextSprite addressSprite3;

    private TextSprite resolutionSprite;
    private TextSprite deviceInfoSprite;
    private TextSprite infoSprite;
    private TextSprite technicianSprite;
    private TextSprite filterSprite;
    private TextSprite pageSprite;

    /**
     * Sprites here keep the coordinates set in relayoutSprites instead of being arranged by
     * alignment.
     */
    private final UnmanagedSpriteLayout patientInfoLayout;

    public LargeOnlineBackgroundLayout(PrintGeometry printGeometry, int paperSpeed) {
        super(printGeometry, paperSpeed);
        // Both sprite layouts must exist before initHeader and initFooter, which add sprites to
        // them.
        patientInfoLayout = new UnmanagedSpriteLayout(printGeometry, paperSpeed);
        pageLayout = new BorderSpriteLayout(printGeometry, paperSpeed);
        pageLayout.setMargin(
                printGeometry.millimeterToPixelY(margin), printGeometry.millimeterToPixelX(margin, paperSpeed),
                printGeometry.millimeterToPixelY(margin), printGeometry.millimeterToPixelX(margin, paperSpeed));
        // The sprites are created here, so anything that sets their text has to run after these
        // two calls.
        initHeader();
        initFooter();
        updateTime();

        updateResolutionSprite();
    }

    private void initHeader() {
        final Font headerFont = getFontWithStyle(FONT_SIZE, Font.PLAIN);
        final Font headerFontBold = getFontWithStyle(FONT_SIZE, Font.BOLD);
        final Font headerFontSmall = getFontWithStyle(FONT_SIZE_SMALL, Font.PLAIN);

        // Each label is followed by a bold value sprite; relayoutSprites puts the value right
        // after the label's measured width.
        nameLabelSprite = new TextSprite(getPrintGeometry(), 20.0, TextSprite.EAlignment.Left, headerFont);
        nameLabelSprite.setText(I18N.translate(LargeOnlineBackgroundLayout.class, "LargeOnlineBackgroundLayout.Header.Name"));
        patientInfoLayout.addSprite(nameLabelSprite);
        patientNameSprite = new TextSprite(getPrintGeometry(), 70.0, TextSprite.EAlignment.Left, headerFontBold);
        patientInfoLayout.addSprite(patientNameSprite);

        patientIdLabelSprite = new TextSprite(getPrintGeometry(), 20.0, TextSprite.EAlignment.Left, headerFont);
        patientIdLabelSprite.setText(I18N.translate(LargeOnlineBackgroundLayout.class, "LargeOnlineBackgroundLayout.Header.PatientId"));
        patientInfoLayout.addSprite(patientIdLabelSprite);
        patientIdSprite = new TextSprite(getPrintGeometry(), 70.0, TextSprite.EAlignment.Left, headerFontBold);
        patientInfoLayout.addSprite(patientIdSprite);

        // Date and time and the report name both go to the top centre in bold.
        dateTimeSprite = new TextSprite(getPrintGeometry(), 40.0, TextSprite.EAlignment.Right, headerFontBold);
        pageLayout.addSprite(dateTimeSprite,
                BorderSpriteLayout.EHorizontalAlignment.CENTER, BorderSpriteLayout.EVerticalAlignment.TOP);

        TextSprite reportNameSprite =
                new TextSprite(getPrintGeometry(), 40.0, TextSprite.EAlignment.Right, headerFontBold);
        reportNameSprite.setText(
                I18N.translate(LargeOnlineBackgroundLayout.class, "LargeOnlineBackgroundLayout.Header.ReportName"));
        pageLayout.addSprite(reportNameSprite,
                BorderSpriteLayout.EHorizontalAlignment.CENTER, BorderSpriteLayout.EVerticalAlignment.TOP);

        // One sprite per address line, filled by setCompanyAddress.
        addressSprite1 = new TextSprite(getPrintGeometry(), 80.0, TextSprite.EAlignment.Left, headerFontSmall);
        pageLayout.addSprite(addressSprite1,
                BorderSpriteLayout.EHorizontalAlignment.RIGHT, BorderSpriteLayout.EVerticalAlignment.TOP);

        addressSprite2 = new TextSprite(getPrintGeometry(), 80.0, TextSprite.EAlignment.Left, headerFontSmall);
        pageLayout.addSprite(addressSprite2,
                BorderSpriteLayout.EHorizontalAlignment.RIGHT, BorderSpriteLayout.EVerticalAlignment.TOP);

        addressSprite3 = new TextSprite(getPrintGeometry(), 80.0, TextSprite.EAlignment.Left, headerFontSmall);
        pageLayout.addSprite(addressSprite3,
                BorderSpriteLayout.EHorizontalAlignment.RIGHT, BorderSpriteLayout.EVerticalAlignment.TOP);
    }

    private void initFooter() {
        final Font footerFont = getFontWithStyle(FONT_SIZE, Font.PLAIN);

        // Bottom row: resolution and device at the left, info and technician in the centre, filter
        // and page number at the right.
        resolutionSprite = new TextSprite(getPrintGeometry(), 70.0, TextSprite.EAlignment.Left, footerFont);
        pageLayout.addSprite(resolutionSprite,
                BorderSpriteLayout.EHorizontalAlignment.LEFT, BorderSpriteLayout.EVerticalAlignment.BOTTOM);

        deviceInfoSprite = new TextSprite(getPrintGeometry(), 70.0, TextSprite.EAlignment.Left, footerFont);
        pageLayout.addSprite(deviceInfoSprite,
                BorderSpriteLayout.EHorizontalAlignment.LEFT, BorderSpriteLayout.EVerticalAlignment.BOTTOM);

        infoSprite = new TextSprite(getPrintGeometry(), 150.0, TextSprite.EAlignment.Center, footerFont);
        pageLayout.addSprite(infoSprite,
                BorderSpriteLayout.EHorizontalAlignment.CENTER, BorderSpriteLayout.EVerticalAlignment.BOTTOM);

        technicianSprite = new TextSprite(getPrintGeometry(), 150.0, TextSprite.EAlignment.Center, footerFont);
        pageLayout.addSprite(technicianSprite,
                BorderSpriteLayout.EHorizontalAlignment.CENTER, BorderSpriteLayout.EVerticalAlignment.BOTTOM);

        filterSprite = new TextSprite(getPrintGeometry(), 70.0, TextSprite.EAlignment.Right, footerFont);
        pageLayout.addSprite(filterSprite,
                BorderSpriteLayout.EHorizontalAlignment.RIGHT, BorderSpriteLayout.EVerticalAlignment.BOTTOM);

        pageSprite = new TextSprite(getPrintGeometry(), 70.0, TextSprite.EAlignment.Right, footerFont);
        pageLayout.addSprite(pageSprite,
                BorderSpriteLayout.EHorizontalAlignment.RIGHT, BorderSpriteLayout.EVerticalAlignment.BOTTOM);
    }

    @Override
    public void setDateTime(String dateTime) {
        dateTimeSprite.setText(dateTime);
    }

    @Override
    public void setPageIdx(int pageIdx) {
        super.setPageIdx(pageIdx);
        // The translated page text takes pageIdx as its argument.
        pageSprite.setText(I18N.translate(LargeOnlineBackgroundLayout.class, "LargeOnlineBackgroundLayout.Footer.Page", pageIdx));
    }

    /**
     * This layout shows no patient info text; name and ID have their own setters.
     */
    @Override
    public void setPatientInfoText(String patientInfoText) {
    }

    @Override
    public void setPatientId(String patientId) {
        patientIdSprite.setText(patientId);
    }

    @Override
    public void setPatientName(String patientName) {
        patientNameSprite.setText(patientName);
    }

    @Override
    public void setTechnicianInfo(String technicianInfo) {
        technicianSprite.setText(technicianInfo);
    }

    @Override
    public void setCompanyAddress(String companyAddress) {
        // Splits on newlines and shows at most the first three lines; missing lines are set to
        // null. Example: "A\nB" gives A, B, null, and a null address clears all three.
        final String[] lines = companyAddress != null ? companyAddress.split("\\n") : new String[0];
        addressSprite1.setText(lines.length > 0 ? lines[0] : null);
        addressSprite2.setText(lines.length > 1 ? lines[1] : null);
        addressSprite3.setText(lines.length > 2 ? lines[2] : null);
    }

    @Override
    public void setResolutionText(String resolutionText) {
        resolutionSprite.setText(resolutionText);
    }

    /**
     * Heart rate is not shown in this layout.
     */
    @Override
    public void setHeartRate(int heartRate) {
    }

    @Override
    public void setFilterInfo(String filterInfo) {
        filterSprite.setText(filterInfo);
    }

    @Override
    public void setDeviceInfoText(String deviceInfoText) {
        deviceInfoSprite.setText(deviceInfoText);
    }

    @Override
    public void setInfoText(String infoText) {
        infoSprite.setText(infoText);
    }

    /**
     * The base background is drawn first, then the border sprites, then the patient sprites.
     */
    @Override
    public void render(BitmapBuffer buffer, int imageY, int layoutX, int numberOfCols) {
        super.render(buffer, imageY, layoutX, numberOfCols);
        pageLayout.render(buffer, imageY, layoutX, numberOfCols);
        patientInfoLayout.render(buffer, imageY, layoutX, numberOfCols);
    }

    @Override
    protected void relayoutSprites() {
        patientInfoLayout.changeLayout(getWidth(false), getPaperSpeed());
        nameLabelSprite.setLocation(getPrintGeometry().millimeterToPixelX(margin, getPaperSpeed()), getPrintGeometry().millimeterToPixelY(margin));
        // Value x is margin plus label width: a 12.5 mm label puts the name at 17.5 mm.
        patientNameSprite.setLocation(getPrintGeometry().millimeterToPixelX((float) (margin + nameLabelSprite.getWidthInMm()), getPaperSpeed()), getPrintGeometry().millimeterToPixelY(margin));
        patientIdLabelSprite.setLocation(getPrintGeometry().millimeterToPixelX(margin, getPaperSpeed()), getPrintGeometry().millimeterToPixelY(margin + 4));
        patientIdSprite.setLocation(getPrintGeometry().millimeterToPixelX((float) (margin + patientIdLabelSprite.getWidthInMm()), getPaperSpeed()), getPrintGeometry().millimeterToPixelY(margin + 4));
        // Margins are converted again because the X pixel size depends on the paper speed, which
        // may have changed.
        pageLayout.setMargin(
                getPrintGeometry().millimeterToPixelY(margin), getPrintGeometry().millimeterToPixelX(margin, getPaperSpeed()),
                getPrintGeometry().millimeterToPixelY(margin), getPrintGeometry().millimeterToPixelX(margin, getPaperSpeed()));
        pageLayout.changeLayout(getWidth(false), getPaperSpeed());
    }
}
