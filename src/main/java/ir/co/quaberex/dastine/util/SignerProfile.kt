/*
 * Supplies per-build signer settings selected by the private APP_CODE constant: a base64
 * certificate, a type code, an id number, a port code and a profile name, plus random order ids.
 * Each getter is a separate `when` over the same constant, so changing APP_CODE switches all of
 * them together. A code missing from a getter's branches falls to that getter's else. Nothing is
 * cached or shared between calls, and no call order is needed.
 */
package ir.co.quaberex.dastine.util

import java.util.UUID

// Flavor this build was made for
private const val APP_CODE = "SSAA"

abstract class SignerProfile {

    companion object {
        /**
         * Only one named code has its own certificate; every other code, the current APP_CODE
         * included, gets the else string. The text is in the base64 form that
         * CertificateHelper.parseCertificate takes.
         */
        fun getCertificateBase64(): String {
            return when (APP_CODE) {
                "Aviation" -> {
                    "MIIEMzCCAhugAwIBAgIINtrvSjZzEQYwDQYJKoZIhvcNAQELBQAwKzEOMAwGA1UEAwwFU3ViQ0ExDDAKBgNVBAoMA1BLSTELMAkGA1UEBhMCSVIwHhcNMjQwMTIxMTI1OTQ4WhcNMjYwMTIwMTI1OTQ4WjAdMRswGQYDVQQDDBJBdmlhdGlvbiBBdXRob3JpdHkwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBALrSGv4rSh71Kh3+TrVrpfu8ezYx9dYiBo8fRM8hDbC2IeS+g1CDVv8KSC9brw87twvt87hoUdnuvc8X7Vp4myYWsI/W0ENeMtT1ZvGtYVMtfy/aW278Mf17bdNV8Zl8FhVVW1tcW2Wi1MUaQXdwfNaaYSw0r9yRy/u0xrs0C1bhAgMBAAGjgewwgekwDAYDVR0TAQH/BAIwADAfBgNVHSMEGDAWgBRhoXBWFbpCx+CWf+MqlE21MRy51DA3BggrBgEFBQcBAQQrMCkwJwYIKwYBBQUHMAGGG2h0dHA6Ly9wa2FnNS5wa2kuY28uaXIvb2NzcDAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwEwMQYDVR0fBCowKDAmoCSgIoYgaHR0cDovL3BrYWc1LnBraS5jby5pci9zdWJjYS5jcmwwHQYDVR0OBBYEFEXzXn2ez5dsGmmB/lWNaDISq30MMA4GA1UdDwEB/wQEAwIE8DANBgkqhkiG9w0BAQsFAAOCAgEAUqteQqslGp8ANY3CRhzR4L5qdjYf0yfPC8ybbr/j9evTsTST1P8vARA3kEkvZJIlgPYig5I3hlbjn9WTnI9/1KpUtxhR283HnDBVwral6aS5u3oDwIVGB3jReWvmmLGRGEm6V1LVeBmyGoLUe8QtNfYbmmsmVGNzjnq552ADGDXFMAXw4VQQgYO2yTgHTg6USlNjOvbxuHNhWjy09gUweYv2N3qCDymLKSSGYVmTn1pHHBoMYELoBsWxTmXugLGnik7KgUJiKDBPQSdrZCOanPNUMtazSe4mRPovpmjl2LDzZGO+cl1KcujspoF7P4po32hIkbPVK9HE/yTzxLzd75rOZbWP25j60SPQUBttwQ0/YXFtN0j+GDJG4dUxhGIIXh4qZOwOY4cIF8vD/z31KjJa+k6XyEyorrLegL4hJbHy02oPfXaB2IiF0ytZiX2JlqVjfzhvWH4xLsqQlNqLFswVcpI2RXpxENOBgrI9G9pMnsBtawDAWz3YsLBtXjinvSa882A4AD5MOaaShH+BVvzNbhk2VTpvrALYuhVgqCe7nnPY/qrMyPCQpDAZCIjq10l153h2MZBJJnhW87ecgxjrTRyhCfglTJGwIhSLdyip34pIm7CfDYGVVF81mU/3uZzcNQgl8azOl8eb3YwBDY+m2zKOFdxarIkaLwH9Bps="
                }
                else -> {
                    "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw=="
                }
            }
        }

        fun getSignerTypeCode(): String {
            // Codes are returned as strings, so callers handle them as text. The current APP_CODE
            // yields "7", and any unlisted code yields "3".
            return when (APP_CODE) {
                "AyandeSign" -> "8"
                "Ixrifen" -> "18"
                "BrireNex" -> "16"
                "SSAA" -> "7"
                "Tejarat" -> "13"
                "MiddleEast" -> "15"
                "Sama" -> "14"
                "Parsian" -> "12"
                "Lorsavio" -> "9"
                "JaldeLio" -> "17"
                "Aviation" -> "19"
                else -> "3"
            }
        }

        fun getSignerIdNumber(): String {
            // Ids stay strings because eleven digits exceed Int's range, e.g. 10320894878 is
            // larger than 2147483647. An unlisted code yields the else id.
            return when (APP_CODE) {
                "AyandeSign" -> "10320894878"
                "Ixrifen" -> "14012497266"
                "BrireNex" -> "14007095537"
                "SSAA" -> "14002022404"
                "Tejarat" -> "10100834460"
                "MiddleEast" -> "10320826196"
                "Sama" -> "14005082159"
                "Parsian" -> "10102203401"
                "Lorsavio" -> "14000188626"
                "JaldeLio" -> "10320162713"
                "Aviation" -> "14000180686"
                else -> "10570017867"
            }
        }

        fun getSignerPortCode(): String {
            // Every code, else included, yields "4106" except the first branch, which yields
            // "4108", so the grouped list returns the same value as else.
            return when (APP_CODE) {
                "AyandeSign" -> "4108"
                "Ixrifen", "BrireNex", "SSAA", "Tejarat", "MiddleEast", "Sama",
                "Parsian", "Lorsavio", "JaldeLio", "Aviation" -> "4106"

                else -> "4106"
            }
        }

        fun getSignerProfileName(): String {
            // Nine of the listed codes, the current APP_CODE among them, return an empty string;
            // two return a name, and else returns the same name as the last listed branch.
            return when (APP_CODE) {
                "AyandeSign" -> ""
                "Ixrifen", "BrireNex", "SSAA", "Tejarat", "MiddleEast", "Sama" -> ""
                "Parsian" -> "user_alpha"
                "Lorsavio", "JaldeLio" -> ""
                "Aviation" -> "UserBeta"

                else -> "UserBeta"
            }
        }

        /**
         * A fresh order id for a payment that has none yet.
         */
        fun newOrderId(): String {
            // A random version-4 UUID as its 36-character hyphenated text. It does not depend on
            // any input, so each call gives a new id.
            return UUID.randomUUID().toString()
        }
    }
}
