/*
 * Builds two page layouts with the same margin on all four sides and fills them with text sprites.
 * One layout has a bold header row (heart rate, patient info, date and time) and a plain footer
 * row (resolution, info, filter); the other has only a footer row (info, device info). The setters
 * write their values straight into those sprites, and four setters ignore their input. render
 * picks a layout by the parity of the page index and then calls the inherited render, while
 * relayoutSprites gives both layouts the same width and paper speed.
 */
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.thermalprinter.PrintGeometry;

import java.awt.Font;

/**
 * Layout Seite fuer das small online Format
 *
 */
public final class SmallOnlineBackgroundLayout extends AbstractBackgroundLayout {

    /**
     * Used for pages whose index is odd; it is the only layout with a header row.
     */
    private final BorderSpriteLayout oddPageLayout;
    /**
     * Used for pages whose index is even, including index 0; these pages show no heart rate,
     * patient info or date.
     */
    private final BorderSpriteLayout evenPageLayout;

    // small text
    private TextSprite hrSprite;
    private TextSprite patientInfo;
    private TextSprite dateTimeSprite;
    private TextSprite resolutionSprite;
    private TextSprite oddInfoSprite;

    private TextSprite evenInfoSprite;
    private TextSprite filterSprite;
    private TextSprite deviceInfoSprite;

    /**
     * Every sprite field must be assigned here, because the setters below dereference them without
     * null checks.
     */
    public SmallOnlineBackgroundLayout(PrintGeometry printGeometry, int paperSpeed, int margin) {
        super(printGeometry, paperSpeed);
        oddPageLayout = new BorderSpriteLayout(printGeometry, paperSpeed);
        oddPageLayout.setMargin(margin, margin, margin, margin);
        addOddHeader(oddPageLayout);
        addOddFooter(oddPageLayout);

        evenPageLayout = new BorderSpriteLayout(printGeometry, paperSpeed);
        evenPageLayout.setMargin(margin, margin, margin, margin);
        addEvenFooter(evenPageLayout);

        // Runs only after both layouts and every sprite field are assigned.
        updateTime();
        updateResolutionSprite();
    }

    private void addOddHeader(BorderSpriteLayout borderLayout) {
        Font headerFont = getFontWithStyle(FONT_SIZE, Font.BOLD);

        // The numbers are sprite widths in millimetres: 15 mm for the left sprite, 100 mm for the
        // centred one and 40 mm for the right one.
        hrSprite = new TextSprite(getPrintGeometry(), 15, TextSprite.EAlignment.Left, headerFont);
        hrSprite.setText("-- /min");
        borderLayout.addSprite(hrSprite, BorderSpriteLayout.EHorizontalAlignment.LEFT, BorderSpriteLayout.EVerticalAlignment.TOP);

        patientInfo = new TextSprite(getPrintGeometry(), 100, TextSprite.EAlignment.Center, headerFont);
        borderLayout.addSprite(patientInfo, BorderSpriteLayout.EHorizontalAlignment.CENTER, BorderSpriteLayout.EVerticalAlignment.TOP);

        dateTimeSprite = new TextSprite(getPrintGeometry(), 40, TextSprite.EAlignment.Right, headerFont);
        borderLayout.addSprite(dateTimeSprite, BorderSpriteLayout.EHorizontalAlignment.RIGHT, BorderSpriteLayout.EVerticalAlignment.TOP);
    }

    private void addOddFooter(BorderSpriteLayout borderLayout) {
        Font footerFont = getFontWithStyle(FONT_SIZE, Font.PLAIN);
        resolutionSprite = new TextSprite(getPrintGeometry(), 70, TextSprite.EAlignment.Left, footerFont);
        borderLayout.addSprite(resolutionSprite, BorderSpriteLayout.EHorizontalAlignment.LEFT, BorderSpriteLayout.EVerticalAlignment.BOTTOM);

        oddInfoSprite = new TextSprite(getPrintGeometry(), 100, TextSprite.EAlignment.Center, footerFont);
        borderLayout.addSprite(oddInfoSprite, BorderSpriteLayout.EHorizontalAlignment.CENTER, BorderSpriteLayout.EVerticalAlignment.BOTTOM);

        filterSprite = new TextSprite(getPrintGeometry(), 70, TextSprite.EAlignment.Right, footerFont);
        borderLayout.addSprite(filterSprite, BorderSpriteLayout.EHorizontalAlignment.RIGHT, BorderSpriteLayout.EVerticalAlignment.BOTTOM);
    }

    private void addEvenFooter(BorderSpriteLayout borderLayout) {
        Font footerFont = getFontWithStyle(FONT_SIZE, Font.PLAIN);
        evenInfoSprite = new TextSprite(getPrintGeometry(), 100, TextSprite.EAlignment.Center, footerFont);
        borderLayout.addSprite(evenInfoSprite, BorderSpriteLayout.EHorizontalAlignment.CENTER, BorderSpriteLayout.EVerticalAlignment.BOTTOM);
        deviceInfoSprite = new TextSprite(getPrintGeometry(), 70, TextSprite.EAlignment.Right, footerFont);
        borderLayout.addSprite(deviceInfoSprite, BorderSpriteLayout.EHorizontalAlignment.RIGHT, BorderSpriteLayout.EVerticalAlignment.BOTTOM);
    }

    @Override
    public void setDateTime(String dateTime) {
        dateTimeSprite.setText(dateTime);
    }

    @Override
    public void setPatientInfoText(String patientInfoText) {
        patientInfo.setText(patientInfoText);
    }

    @Override
    public void setResolutionText(String resolutionText) {
        resolutionSprite.setText(resolutionText);
    }

    @Override
    public void setHeartRate(int heartRate) {
        // Example: 72 becomes "72 /min", replacing the "-- /min" placeholder.
        hrSprite.setText(String.format("%d /min", heartRate));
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
        // The same text goes into the footer of both layouts, so it appears on every page whatever
        // its parity.
        oddInfoSprite.setText(infoText);
        evenInfoSprite.setText(infoText);
    }

    @Override
    public void setPatientId(String patientId) {
        // not needed in small online layout
    }

    @Override
    public void setPatientName(String patientName) {
        // not needed in small online layout
    }

    @Override
    public void setTechnicianInfo(String technicianInfo) {
        // not needed in small online layout
    }

    @Override
    public void setCompanyAddress(String companyAddress) {
        // not needed in small online layout
    }

    @Override
    protected void relayoutSprites() {
        // Both layouts get the width for a page other than the first, and the current paper speed.
        oddPageLayout.changeLayout(getWidth(false), getPaperSpeed());
        evenPageLayout.changeLayout(getWidth(false), getPaperSpeed());
    }

    @Override
    public void render(BitmapBuffer buffer, int imageY, int layoutX, int numberOfCols) {
        // Indices 1, 3 and 5 use the header layout, while 0, 2 and 4 use the footer-only one; the
        // inherited render runs afterwards in both cases.
        if (getPageIdx() % 2 != 0) {
            oddPageLayout.render(buffer, imageY, layoutX, numberOfCols);
        } else {
            evenPageLayout.render(buffer, imageY, layoutX, numberOfCols);
        }

        super.render(buffer, imageY, layoutX, numberOfCols);
    }

}
