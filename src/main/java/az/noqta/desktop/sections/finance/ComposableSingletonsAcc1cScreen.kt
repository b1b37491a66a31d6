package az.noqta.desktop.sections.finance
