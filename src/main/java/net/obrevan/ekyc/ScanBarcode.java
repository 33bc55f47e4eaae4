/*
 * Declares an activity with no layout or behavior of its own.
 */
package net.obrevan.ekyc;

import androidx.appcompat.app.AppCompatActivity;

public class ScanBarcode extends AppCompatActivity {
}
