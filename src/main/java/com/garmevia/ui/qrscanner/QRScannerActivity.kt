package com.garmevia.ui.qrscanner

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * The QR code scanner: the library's capture screen, which asks for the camera and returns the
 * scanned text under "SCAN_RESULT".
 */
class QRScannerActivity : CaptureActivity()
