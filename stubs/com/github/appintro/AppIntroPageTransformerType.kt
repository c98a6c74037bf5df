// Stand-in for AppIntro 6 (com.github.appintro): AppIntroPageTransformerType.
package com.github.appintro

enum class AppIntroPageTransformerType {
    Depth
}
